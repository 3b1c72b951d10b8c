/* Stand-in for the Facebook SDK (sign-in and Graph service), which needs Facebook's app and servers. */
package com.facebook;

public class FacebookRequestError {
}
