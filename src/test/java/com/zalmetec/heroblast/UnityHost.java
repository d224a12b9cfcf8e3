package com.zalmetec.heroblast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Plays Unity's part under Robolectric: starts the plug-in on an Activity, then makes each call
 * of the file named by the system property "calls" (a line each: the method name and its
 * arguments, separated by tabs). Every callback prints through the UnityPlayer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost
{
    @Test
    public void run() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FirestoreAndroidPlugin plugin = new FirestoreAndroidPlugin();
        plugin.start(activity);

        for(String line : Files.readAllLines(Paths.get(System.getProperty("calls"))))
        {
            if(line.isEmpty())
            {
                continue;
            }
            String[] parts = line.split("\t", -1);
            call(plugin, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void call(Object plugin, String name, String[] args) throws Exception
    {
        List<Method> candidates = new ArrayList<Method>();
        for(Method method : plugin.getClass().getMethods())
        {
            if(method.getName().equals(name) && method.getParameterCount() == args.length)
            {
                candidates.add(method);
            }
        }
        // A long overload is tried before a double one, so that "5" stays an integer.
        candidates.sort(Comparator.comparing(method -> Arrays.asList(method.getParameterTypes()).contains(double.class)));
        for(Method method : candidates)
        {
            Object[] values = new Object[args.length];
            try
            {
                for(int i = 0; i < args.length; i++)
                {
                    Class<?> type = method.getParameterTypes()[i];
                    values[i] = type == long.class ? (Object)Long.parseLong(args[i]) : type == double.class ? (Object)Double.parseDouble(args[i]) : args[i];
                }
            }
            catch(NumberFormatException e)
            {
                continue;
            }
            method.invoke(plugin, values);
            return;
        }
        throw new IllegalArgumentException("No call " + name + " with " + args.length + " arguments that parse");
    }
}
