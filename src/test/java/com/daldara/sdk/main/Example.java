/*
 * Turns each call in -Dcalls into a reflective call on the plug-in Game made, with its words as
 * arguments, and gives the main looper half a second after each call before the final run.
 */
package com.daldara.sdk.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

/**
 * The plug-in's start here: does the game's part (see Game), then makes the calls given in
 * -Dcalls, "method arg arg; wait 3; method arg ...", as the game makes them ("wait N" lets N
 * seconds pass), and runs the main looper for -Dseconds seconds. Run it with mvn test -Dtest=Example -Dcalls="..." -Dseconds=N.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Game game = new Game();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            // An empty -Dcalls or a trailing semicolon leaves a blank call, which split turns into
            // a single empty word.
            if (words[0].isEmpty()) {
                continue;
            }
            if (words[0].equals("wait")) { // wait N: the game lets N seconds pass before its next call
                game.run(Double.parseDouble(words[1]));
                continue;
            }
            // The first public method with that name and parameter count wins; getMethods has no
            // set order, so overloads with equal counts are not told apart.
            Method method = find(words[0], words.length - 1);
            Object[] args = new Object[words.length - 1];
            for (int i = 0; i < args.length; i++) {
                String word = words[i + 1].equals("\"\"") ? "" : words[i + 1]; // "" stands for an empty string
                // Only int parameters are converted and every other one gets the word as a String,
                // so "adRequest banner-unit 4 300 60" gives "banner-unit", 4, 300 and 60.
                args[i] = method.getParameterTypes()[i] == int.class ? Integer.valueOf(word) : word;
            }
            System.out.println("game calls " + call.trim());
            method.invoke(game.plugin, args);
            game.run(0.5);
        }
        // With no -Dseconds the looper runs 10 more seconds after the last call.
        game.run(Double.parseDouble(System.getProperty("seconds", "10")));
    }

    private static Method find(String name, int argumentCount) {
        for (Method method : PluginInstance.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argumentCount) {
                return method;
            }
        }
        throw new IllegalArgumentException("PluginInstance has no " + name + " with " + argumentCount + " arguments");
    }
}
