// Stand-in for the Facebook SDK: a successful Facebook sign-in (the session is AccessToken's current one).
package com.facebook.login;

public class LoginResult {
}
