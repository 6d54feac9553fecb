/*
 * Starts a StubServer and the Activity000 launcher, and optionally clicks the launcher buttons
 * whose text equals the open property, with host.next giving the screen to show. It then prints
 * that screen's class, its title and its visible view tree, one line per view, indented two spaces
 * per level.
 */
package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric from its launcher and prints what the screen shows. Not part of the
 * test run: README says how to start it. With -Dopen=TEXT it taps the launcher entry showing TEXT and
 * prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class StartApp
{
    @Test
    public void start() throws java.io.IOException
    {
        Host host = new Host();
        StubServer server = StubServer.start();
        Activity shown = Robolectric.setupActivity(Activity000.class);
        String open = System.getProperty("open");
        if (open != null)
        {
            // Every button with matching text is clicked, not only the first. When none matches,
            // no click happens, yet host.next is still called.
            for (Button button : buttons(shown.getWindow().getDecorView(), new java.util.ArrayList<Button>()))
            {
                if (button.getText().toString().equals(open))
                {
                    button.performClick();
                }
            }
            shown = host.next(shown);
        }
        System.out.println("== " + shown.getClass().getSimpleName() + ": " + shown.getTitle());
        print(shown.getWindow().getDecorView(), "");
        server.stop();
    }

    /**
     * Walks the tree depth first and adds each Button to found before visiting its children, if it
     * has any. It returns the same list, so the call can serve directly as the loop source.
     */
    private static java.util.List<Button> buttons(View view, java.util.List<Button> found)
    {
        if (view instanceof Button)
        {
            found.add((Button)view);
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                buttons(((ViewGroup)view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static void print(View view, String indent)
    {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // A view whose id is not positive, such as View.NO_ID (-1), gets no #name. Because Button
        // extends TextView, buttons print their text too, as in: Button #ok "Open".
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView)view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
            {
                print(((ViewGroup)view).getChildAt(i), indent + "  ");
            }
        }
    }
}
