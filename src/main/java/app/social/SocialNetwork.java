package app.social;

/**
 * The social networks an artist can link to. A link's network is found by the network's name
 * appearing, ignoring case, in the link URL.
 */
public enum SocialNetwork {
    Twitter,
    Facebook
}
