/*
 * Event carrying a single backup-enable flag. The setter can change it after construction, so
 * listeners may see a value other than the constructor argument.
 */
package com.brivora.shoto.lib.eventbus.events;

public class OnBackupAlertEvent extends Event {
    boolean enableBackup = false;

    public OnBackupAlertEvent(boolean enableBackup) {
        this.enableBackup = enableBackup;
    }

    public void setEnableBackup(boolean enableBackup) {
        this.enableBackup = enableBackup;
    }

    public boolean isEnableBackup() {
        return enableBackup;
    }
}
