/*
 * The start: runs the real CalibrateActivity in Robolectric, its host here, with the stand-in
 * radio, camera and device of this folder, and reads typed actions from standard input, one a
 * line (see the README). After each it prints what the screen shows.
 */
package com.elmera.colorimeter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            failure.getException().printStackTrace();
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws IOException {
        Host host = new Host(System.out);
        host.launch();
        System.out.print(host.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equalsIgnoreCase("quit"); ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                System.out.println("> " + line.trim());
                try {
                    host.perform(line);
                } catch (RuntimeException e) {
                    System.out.println("could not do that: " + e);
                }
            }
        }
        host.close();
    }
}
