/*
 * Builds a web link for a piece of content and sends the content to the chosen share target. The
 * link is a configured base URL with its locale placeholder filled in, followed by a path picked
 * from the content type. The target's package name then selects the route: the Facebook share
 * dialog, the Twitter app or its web intent page, a Gmail HTML email, or a plain-text send to any
 * other package. ShareTarget describes one target, and it is Parcelable so a target list can be
 * passed between components.
 */
package com.alroto.android.starzcommon.util

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.text.Html
import android.text.TextUtils
import android.util.Pair
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import com.facebook.FacebookException
import com.facebook.internal.AppCall
import com.facebook.internal.CallbackManagerImpl
import com.facebook.internal.DialogPresenter
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.alroto.android.starzcommon.util.ui.BaseItemView
import com.alroto.android.starzcommon.util.ui.PresenterFactory
import com.alroto.handheld.dialog.SocialShareDialog
import com.alroto.handheld.util.CardImageOutline
import com.alroto.handheld.util.HandheldUiUtils
import app.activation.LoaderRegistry
import app.content.Content
import app.content.NameValuePair
import java.net.MalformedURLException
import java.net.URL
import app.imageloading.ClassParcelable
import types.ContentType

/**
 * Builds share links for content and hands them to social or mail apps.
 */
object SocialShareUtils {
    /**
     * Holder for a share target.
     */
    class ShareTarget(
        val packageName: String,
        val builtIn: Boolean,
        var label: String?,
        val viewClass: Class<out BaseItemView> = SocialShareDialog.ShareView::class.java
    ) : PresenterFactory(), Parcelable {

        /**
         * Never written to the parcel, so it is null after createFromParcel. It is also null for
         * targets made with the package-name-only constructor.
         */
        var icon: Drawable? = null

        /**
         * Create a new target.
         *
         * @param packageName
         * the package name for the target.
         */
        constructor(packageName: String) : this(
            packageName,
            true,
            when {
                // Only these two package names get a fixed label. Any other built-in package name
                // gets a null label.
                packageName.equals("com.facebook.katana", ignoreCase = true) -> "Facebook"
                packageName.equals("com.twitter.android", ignoreCase = true) -> "Twitter"
                else                                                                  -> null
            }
        )

        /**
         * Create a new target.
         *
         * @param packageName
         * the package name for the target.
         * @param packageManager
         * the package manager to lookup the details from.
         */
        @Throws(PackageManager.NameNotFoundException::class)
        constructor(packageName: String, packageManager: PackageManager) : this(packageName, false, null) {
            // Throws NameNotFoundException when the package is not installed, so the caller must
            // handle it. Label and icon come from the installed app.
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(packageName, 0)
            this.label = applicationInfo.loadLabel(packageManager).toString()
            icon = applicationInfo.loadIcon(packageManager)
        }

        /**
         * Returns the view class used to render this target.
         *
         * @return
         * a class to use for rendering the view.
         */
        override fun getPresenterClass(): Class<out BaseItemView> {
            return viewClass
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order of package name, builtIn byte, label and view class must match the read
         * order in createFromParcel. The icon is not written.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(packageName)
            dest.writeByte((if (builtIn) 1 else 0).toByte())
            dest.writeString(label)
            dest.writeParcelable(ClassParcelable(viewClass), flags)
        }

        companion object {
            /** Used to generate an instance/list of this [Parcelable] object from a [Parcel].  */
            @JvmField
            val CREATOR: Parcelable.Creator<ShareTarget> = object : Parcelable.Creator<ShareTarget> {
                override fun createFromParcel(source: Parcel): ShareTarget {
                    // Reads the fields in the order writeToParcel wrote them. The class read back
                    // from the wrapper is cast without a check to a BaseItemView type.
                    return ShareTarget(
                        source.readString()!!,
                        source.readByte().toInt() != 0,
                        source.readString(),
                        @Suppress("UNCHECKED_CAST") (source.readParcelable<ClassParcelable>(ClassParcelable::class.java.classLoader)!!.clazz as Class<out BaseItemView>)
                    )
                }

                override fun newArray(size: Int): Array<ShareTarget?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    const val DEFAULT_FLAGS: Int = 0

    /**
     * Attempts to share the specified content.
     */
    @JvmStatic
    fun share(content: Content?, shareTarget: ShareTarget, activity: FragmentActivity) {
        val unused: CardImageOutline = HandheldUiUtils.cardImageOutline
        if (content == null) {
            return
        }

        val intent = Intent(Intent.ACTION_SEND)
        // Only the Gmail branch sends this intent. The Twitter and fallback branches build their
        // own intents, and the Facebook branch uses none.
        intent.putExtra(Intent.EXTRA_SUBJECT, content.title)

        val loaders = LoaderRegistry.getInstance()
        // Comes back null when the partner settings lack this key, and then the share carries no
        // link.
        val configBaseUrl =
            (loaders.partnerPropertiesLoader.getSettings() as NameValuePair).getStringExtra("starzSocialSharingUrl")
        var baseUrl: String? = configBaseUrl
        if (configBaseUrl != null) {
            baseUrl = configBaseUrl.replace("{locale}", loaders.getCurrentRegion().primaryTag())
        }
        var sharingUrl: String? = null
        // A null or empty base leaves sharingUrl null, and each branch below then leaves the link
        // out.
        if (!TextUtils.isEmpty(baseUrl)) {
            val sb = StringBuilder(baseUrl!!)
            val contentType = content.contentType
            // Movie id 42 gives base + "/movies/42". Content types not matched here leave the bare
            // base URL as the link.
            if (contentType == ContentType.Movie) {
                sb.append("/movies/")
                sb.append(content.id)
            } else if (contentType == ContentType.Episode) {
                sb.append("/series/")
                sb.append(content.parentId)
                sb.append("/episodes/")
                sb.append(content.id)
                sb.append("/details")
            } else if (contentType == ContentType.Series) {
                sb.append("/series/")
                sb.append(content.id)
            } else if (contentType == ContentType.SeriesSeasoned) {
                sb.append("/series/")
                sb.append(content.id)
            } else if (contentType == ContentType.Bonus) {
                // Extras take their path from the parent's type. Any parent that is not Series or
                // SeriesSeasoned gets the movies path.
                val parent = content.getParent()
                val parentContentType = parent.contentType
                if (parentContentType == ContentType.Series
                    || parentContentType == ContentType.SeriesSeasoned
                ) {
                    sb.append("/series/")
                    sb.append(parent.id)
                    sb.append("/extras/")
                    sb.append(content.id)
                    sb.append("/details")
                } else {
                    sb.append("/movies/")
                    sb.append(parent.id)
                    sb.append("/extras/")
                    sb.append(content.id)
                    sb.append("/details")
                }
            }

            sharingUrl = sb.toString()
        }

        content.toString()
        val packageName = shareTarget.packageName
        if (packageName.equals("com.facebook.katana", ignoreCase = true)) {
            val sharingUri = if (sharingUrl != null) Uri.parse(sharingUrl) else null
            val b = ShareLinkContent.Builder()
            // The quote joins title and description with " - ", so a null description appears as
            // the text "null".
            b.setQuote(content.title + " - " + content.getDescriptionText())
            b.setContentUrl(sharingUri)
            val facebookContent: ShareLinkContent = b.build()
            // The link may be null here when no base URL is configured.
            val dialog = ShareDialog(activity)
            // The dialog tries its mode handlers in order (native app, feed, web, camera effect,
            // story); the first one that can show the content is used, and a validation error is
            // reported when none can.
            dialog.show(facebookContent)
        } else if (packageName.equals("com.twitter.android", ignoreCase = true)) {
            if (activity == null) {
                throw IllegalArgumentException("Context must not be null.")
            }
            val title = content.title
            // A null title stops the share with an exception instead of sending an empty text.
            if (title == null) {
                throw IllegalArgumentException("text must not be null.")
            }
            var aURL: URL?
            try {
                // When the link cannot be parsed, aURL becomes null and the text carries only the
                // title.
                aURL = URL(sharingUrl)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
                aURL = null
            }

            val intent = Intent(Intent.ACTION_SEND)
            var tweetIntent: Intent? = null
            val builder = StringBuilder()
            if (!TextUtils.isEmpty(title)) {
                builder.append(title)
            }
            if (aURL != null) {
                if (builder.length > 0) {
                    builder.append(' ')
                }
                builder.append(aURL.toString())
            }
            intent.putExtra(Intent.EXTRA_TEXT, builder.toString())
            intent.setType("text/plain")
            // The first resolved activity whose package starts with the Twitter package name
            // becomes the explicit target. The loop stops at that match.
            for (resInfo in activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                if (resInfo.activityInfo.packageName.startsWith("com.twitter.android")) {
                    val activityInfo = resInfo.activityInfo
                    intent.setClassName(activityInfo.packageName, activityInfo.name)
                    tweetIntent = intent
                    break
                }
            }

            // No matching app was found, so the tweet opens as a web intent page in the browser.
            // Title and link are URL-encoded, and the link parameter is empty when there is none.
            if (tweetIntent == null) {
                val url = if (aURL == null) "" else aURL.toString()
                val twitterUrl: String =
                    String.format("https://twitter.com/intent/tweet?text=%s&url=%s", java.net.URLEncoder.encode(title, "UTF-8"), java.net.URLEncoder.encode(url, "UTF-8"))
                tweetIntent = Intent(Intent.ACTION_VIEW, Uri.parse(twitterUrl))
            }

            activity.startActivity(tweetIntent)
        } else if (packageName.equals("com.google.android.gm", ignoreCase = true)) {
            val sharingUri = if (sharingUrl != null) Uri.parse(sharingUrl) else null

            // The send is restricted to the Gmail package. The body is HTML made of a description
            // paragraph and, when a link exists, a paragraph with an anchor to it.
            intent.setPackage(packageName)
            intent.putExtra(Intent.EXTRA_SUBJECT, content.title)
            intent.putExtra(
                Intent.EXTRA_TEXT, Html.fromHtml(
                    "<p>" + content.getDescriptionText() + "</p>" +
                          (if (sharingUri != null) "<p><a href=" + sharingUri + ">" + sharingUri + "</a></p>" else "")
                )
            )
            intent.setType("text/html")
            activity.startActivity(intent)
        } else {
            // Any other package gets plain text: the title, a newline and the description, then a
            // newline and the link when one was built.
            val intent = Intent(Intent.ACTION_SEND)
            intent.setPackage(packageName)
            intent.setType("text/plain")
            intent.putExtra(Intent.EXTRA_TITLE, content.title)
            intent.putExtra(Intent.EXTRA_TEXT, content.title + "\n" + content.getDescriptionText() + (if (sharingUrl != null) "\n" + sharingUrl else ""))
            activity.startActivity(intent)
        }
    }
}
