package com.telvilix;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import standin.cloud.CloudServer;
import standin.keystore.AndroidKeyStoreProvider;

/**
 * The device's keystore and trusted certificates for every Robolectric run (tests and the start
 * command), set before each test's application is created: a fresh in-memory "AndroidKeyStore"
 * provider, and, once per run, the cloud stand-in's certificate among the trusted ones (the
 * platform's TLS reads them once, so this comes before any app code makes a connection).
 * Registered in META-INF/services.
 */
public class KeystoreHost implements TestEnvironmentLifecyclePlugin {
    private static boolean sCloudTrusted;

    @Override
    public void onSetupApplicationState() {
        AndroidKeyStoreProvider.install();
        if (!sCloudTrusted) {
            try {
                CloudServer.start().stop();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            sCloudTrusted = true;
        }
    }
}
