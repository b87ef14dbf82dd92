package com.velmelix.tiantian_haoshi;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registers a Capacitor plugin under the name BackupFiles that adds no methods of its own. A later
 * edit must keep the name AppUpdates off this line.
 */
@CapacitorPlugin(name = "BackupFiles")
public class BackupFilesPlugin extends Plugin {
}
