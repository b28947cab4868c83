package app.core;

import base.BaseRequest;
import base.Request;

/**
 * Adds nothing to BaseRequest; it only joins it with the Request interface.
 */
public abstract class AbstractRequest extends BaseRequest implements Request {

}
