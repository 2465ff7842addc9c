// Stand-in for the Facebook SDK's CallbackManager (Factory.create, onActivityResult): hands the log-in activity's result to the registered callback.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    /** The SDK's CallbackManagerImpl: one result handler per request code. */
    class Impl implements CallbackManager {
        public interface Callback {
            void onActivityResult(int resultCode, Intent data);
        }

        private final HashMap<Integer, Callback> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, Callback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            if (callback == null)
                return false;
            callback.onActivityResult(resultCode, data);
            return true;
        }
    }
}
