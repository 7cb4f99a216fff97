/*
 * Drives AudioCacheService from the command line under Robolectric. Each ';'-separated command
 * becomes either a start of AudioCacheLoader with merge-and-delete set, or an action intent sent
 * to the service. After each command the started services run until quiet, and every received
 * broadcast is printed with its extras. At the end, each URI used by a non-file command is printed
 * with its cached flag, path and state, read from the bound cache.
 */
package com.lanrovo.saber.robai;

import static com.lanrovo.saber.robai.StartedServices.EXTRA;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.LinkedHashSet;
import java.util.Set;

// The start: does Android's part for AudioCacheService and runs the commands given in -Dcommands, e.g.
// mvn -q test -Dtest=AudioCacheServiceExample -Dsurefire.failIfNoSpecifiedTests=false -Dcommands="DOWNLOAD http://127.0.0.1:8000/a.mp3;SAVE_CACHE a.cache"
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() throws Exception {
        String commands = System.getProperty("commands", "").trim();
        if (commands.length() == 0) {
            System.out.println("Give commands, separated by ';': -Dcommands=\"DOWNLOAD uri;DELETE uri;"
                    + "SAVE_CACHE file;LOAD_CACHE file;MERGE_AND_DELETE file\"");
            return;
        }
        Application app = RuntimeEnvironment.getApplication();
        // Names without a dot get the cache's broadcast prefix in StartedServices, so these are
        // the short names of every broadcast the output can show.
        StartedServices services = new StartedServices("STATUS_CHANGE", "ALREADY_IN_CACHE", "LOADED", "ERROR",
                "DELETED", "DOWNLOADED", "SAVED", "DOWNLOADING", "CANCELLED");
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder hands over the same service object the commands go to, so the final report
        // reads the state those commands left.
        AudioCache cache = ((ServiceBinder<AudioCache>) controller.get().onBind(new Intent())).getService();
        Set<String> uris = new LinkedHashSet<String>();
        for (String command : commands.split(";")) {
            // The limit of 2 keeps any spaces inside the argument, and a command with no argument
            // gets an empty string.
            String[] words = command.trim().split("\\s+", 2);
            String argument = (words.length > 1) ? words[1] : "";
            System.out.println("> " + command.trim());
            if (words[0].equals("MERGE_AND_DELETE")) {
                app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", argument)
                        .putExtra(EXTRA + "MERGE_AND_DELETE", true));
            } else {
                // Commands ending in _CACHE, such as SAVE_CACHE and LOAD_CACHE, take a file name;
                // all others take a URI, which is also kept, in order and without duplicates, for
                // the final report.
                boolean file = words[0].endsWith("_CACHE");
                if (!file) uris.add(argument);
                controller.withIntent(new Intent("com.lanrovo.saber.robai.AudioCache.action." + words[0])
                        .putExtra(EXTRA + (file ? "FILENAME" : "FROM_URI"), argument)).startCommand(0, 1);
            }
            // With null, await runs the started services until nothing new arrives, so all of a
            // command's broadcasts are printed before the next command starts.
            services.await(null);
            for (Intent intent : services.received) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) line.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
                System.out.println(line);
            }
            // Clearing the list keeps a broadcast from being printed again under a later command.
            services.received.clear();
        }
        for (String uri : uris) {
            System.out.println(uri + ": isCached=" + cache.isCached(uri) + " path=" + cache.getPath(uri)
                    + " state=" + cache.getItem(uri).state);
        }
    }
}
