/*
 * Exercises login against a stub server reset before each test, with no user stored. logIn starts
 * the app, fills the email and password fields and taps Login. newPassword fills both new-password
 * fields and submits. Each returns the settled screen text. The tests cover a good login, which
 * stores the name and registers the device token with the user's profile, a wrong or empty
 * password, and a temporary password that leads through the terms to a new, validated password.
 */
package com.lanreno.universal.template.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanreno.universal.template.StubApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import device.Device;
import device.DeviceRunner;

@RunWith(DeviceRunner.class)
public class LoginActivityTest {
    @Before
    public void setUp() throws Exception {
        // Sample.start is not used here because it would store a logged-in user; resetting keeps a
        // password changed in one test from carrying into another.
        Device.resetServer();
    }

    private static SharedPreferences user() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    private static String logIn(String name, String password) {
        Device.start(ParentActivity.class, null);
        Device.type("Email", name);
        Device.type("Password", password);
        Device.tap("Login");
        Device.settle();
        return Device.screen();
    }

    private static String newPassword(String password, String again) {
        Device.type("New password", password);
        Device.type("Re-enter new password", again);
        Device.tap("Submit");
        Device.settle();
        return Device.screen();
    }

    @Test
    public void aGoodPasswordOpensTheHomeScreenAndSubscribesTheDevice() throws Exception {
        String screen = logIn("Alex", "secret1");

        assertTrue(screen, screen.contains("(Events)"));
        // The name was typed with a capital letter but is stored in lowercase.
        assertEquals("alex", user().getString("user_logged_name", null));
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("app_tokens", 0).getString("registration_token", null);
        // The token that the push service saved must be the only device token the server lists for
        // this user's profile.
        assertEquals(Collections.singletonList(token),
                StubApi.call("GET", "https://sample.e.api-host.example/api/1.2/subscribe_profile/p-alex").get("deviceTokens"));
    }

    @Test
    public void aWrongPasswordIsRefusedAndAnEmptyFieldSendsNothing() {
        String screen = logIn("alex", "secret2");
        assertTrue(screen, screen.contains("Wrong user name or password!"));
        assertFalse(user().contains("user_logged_name"));

        Device.back();
        // Back closes the error; with the password emptied, tapping Login must not produce a
        // refusal, showing nothing was sent.
        Device.type("Password", "");
        Device.tap("Login");
        Device.settle();
        assertFalse(Device.screen().contains("Wrong user name"));
    }

    @Test
    public void aTemporaryPasswordLeadsThroughTheTermsToANewPassword() throws Exception {
        assertTrue(logIn("sam", "temp1").contains("Terms and Conditions"));
        Device.tap("Reject");
        Device.settle();
        assertTrue(Device.screen().contains("(Login)"));

        Device.type("Email", "sam");
        Device.type("Password", "temp1");
        Device.tap("Login");
        Device.settle();
        Device.tap("Accept");
        Device.settle();
        // Mismatched entries are refused first, then a five-character password; back closes each
        // message before the next try.
        assertTrue(newPassword("fresh1", "fresh2").contains("The passwords do not match. Please re-enter."));
        Device.back();
        assertTrue(newPassword("short", "short").contains("The password must contain at least 6 characters."));
        Device.back();

        assertTrue(newPassword("fresh#1", "fresh#1").contains("(Events)"));
        assertEquals("fresh#1", user().getString("user_logged_pwd", null));
        // The server now refuses the old temporary password and accepts the new one, whose # is
        // percent-encoded in the path.
        assertTrue(StubApi.call("POST", "http://sample.service.example/api/1.2/name/sam/password/temp1/user/x").containsKey("error"));
        assertEquals("p-sam", StubApi.call("POST", "http://sample.service.example/api/1.2/name/sam/password/fresh%231/user/x").get("profile"));
        // Clearing the stored user makes logIn show the login form again instead of going straight
        // to the home screen.
        user().edit().clear().commit();
        assertTrue("the new password logs in", logIn("sam", "fresh#1").contains("(Events)"));
    }
}
