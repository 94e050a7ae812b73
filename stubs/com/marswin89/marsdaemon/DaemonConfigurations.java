package com.marswin89.marsdaemon;

import android.content.Context;

/**
 * Stand-in for MarsDaemon's DaemonConfigurations: the two processes to keep alive and the
 * listener told about them. DaemonApplication here starts no daemon, so nothing reads them further.
 */
public class DaemonConfigurations {

    final DaemonConfiguration persistentConfig;
    final DaemonConfiguration assistantConfig;
    final DaemonListener listener;

    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration assistantConfig,
                                DaemonListener listener) {
        this.persistentConfig = persistentConfig;
        this.assistantConfig = assistantConfig;
        this.listener = listener;
    }

    /**
     * One process, with the service and receiver classes that run in it.
     */
    public static class DaemonConfiguration {

        final String processName;
        final String serviceName;
        final String receiverName;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.processName = processName;
            this.serviceName = serviceName;
            this.receiverName = receiverName;
        }
    }

    public interface DaemonListener {

        void onPersistentStart(Context context);

        void onDaemonAssistantStart(Context context);

        void onWatchDaemonDaed();
    }
}
