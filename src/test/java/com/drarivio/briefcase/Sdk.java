package com.drarivio.briefcase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivio.android.ui.activities.DrarivioFragmentActivity;
import com.drarivio.sdk.services.Callback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.util.function.Consumer;

/** Test helpers: an SDK answer fetched at once, and the views a user reads. */
class Sdk {
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /**
     * Forgets the FileProvider's roots, which it keeps in a static for the process: each test has
     * another files folder, and Robolectric keeps statics from one test to the next.
     */
    static void forgetFileProviderRoots() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Grants the last permission request, answered as Android answers it, through the activity's result dispatch. */
    static PermissionsRequest grantRequested(Activity activity) {
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]));
        idle();
        return request;
    }

    /** Opens the list screen of that fragment, with an extra when a key is given. */
    static Activity list(Class<?> fragment, String key, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrarivioFragmentActivity.class)
                .putExtra(DrarivioFragmentActivity.EXTRA_FRAGMENT_CLASS_NAME, fragment.getName());
        if (key != null) intent.putExtra(key, value);
        Activity activity = Robolectric.buildActivity(DrarivioFragmentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the list row showing that text. */
    static void tap(Activity activity, String text) {
        ((View) find(activity.getWindow().getDecorView(), text).getParent()).performClick();
    }

    /** Runs an SDK call and hands back its answer. */
    static <T> T get(Consumer<Callback<T>> call) {
        Object[] answer = new Object[1];
        call.accept(new Callback<T>() {
            @Override
            public void onSuccess(T result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(Throwable error) {
                throw new AssertionError(error);
            }
        });
        idle();
        @SuppressWarnings("unchecked") T result = (T) answer[0];
        return result;
    }

    /** The shown view whose text starts with the given text, or null. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
