/*
 * Finds the launcher activity the way the system would, by asking the package manager for this
 * package's MAIN/LAUNCHER entry, then loads that class by name and builds it with the same intent.
 * It prints the application class and the title, taken from the support action bar when there is
 * one. It then prints one line per adapter row, read by binding each row by hand.
 */
package com.priteren.panduaniduladha;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Start driver, not a test: starts the manifest's launcher activity under the manifest's
 * application and prints the screen's title and its playlist rows. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // get(0) throws when the manifest declares no launcher, and takes the first entry when
        // there are several.
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        String className = launchers.get(0).activityInfo.name;
        // An explicit component makes the intent point at the activity that will be built.
        launch.setClassName(context, className);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(className);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + className);
        CharSequence title = activity instanceof AppCompatActivity
                && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("Title: " + title);
        // The launched screen must hold a RecyclerView with this id, or the adapter lookup throws.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        // No adapter means no rows are printed.
        int count = adapter != null ? adapter.getItemCount() : 0;
        // Rows are created and bound through the adapter's public calls, so every row prints
        // whatever the list's size on screen.
        for (int i = 0; i < count; i++) {
            // Each row as the list binds it
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            System.out.println("Track " + (i + 1) + ": " + text(holder.itemView, R.id.item_title)
                    + " - " + text(holder.itemView, R.id.item_description));
        }
    }

    private static CharSequence text(View row, int id) {
        // A missing row or text view prints as an empty string instead of throwing.
        TextView view = row != null ? (TextView) row.findViewById(id) : null;
        return view != null ? view.getText() : "";
    }
}
