/*
 * Builds the home-screen widget with five alert buttons from the reader configuration. An update
 * broadcast goes through onReceive to onUpdate, which saves and applies the app language. It then
 * builds one RemoteViews per widget id. Glide loads the icons asynchronously, and each button gets
 * a click broadcast to WidgetReceiver, a background color and a visibility, all from its state
 * value. Icon URLs come from widget settings that are read when the provider object is created.
 */
package com.renvatro.android.smartpanicsNG.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.smartpanics.android.MakroAPP2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.receiver.WidgetReceiver;

import entities.WidgetSettings;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.AppWidgetTarget;

import com.bumptech.glide.request.transition.Transition;

import java.util.Locale;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Read once at construction, so a change to the widget settings is only seen by a provider
     * instance created afterwards.
     */
    private final WidgetSettings settings = RenvaTroApplication
            .getReaderConfig().getWidgetSettings();

    private void loadIcon(Context context, int idViewIcon, String url, RemoteViews remoteViews, int appWidgetId) {
        // Glide's AppWidgetTarget sets the loaded bitmap on the given view and pushes the
        // RemoteViews to this widget id itself. The icon can therefore arrive after onUpdate has
        // already sent the layout.
        AppWidgetTarget onImageLoadedListener = new AppWidgetTarget(context, idViewIcon, remoteViews, appWidgetId) {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                super.onResourceReady(resource, transition);
            }
        };

        // Icons are scaled to 300 by 300 pixels. The placeholder shows while an icon loads, and
        // the error drawable replaces it if the URL fails to load.
        RequestOptions options = new RequestOptions()
                .override(300, 300).placeholder(R.drawable.ic_error_command)
                .error(R.drawable.ic_error_outline_black_36dp);

        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(url)
                .apply(options)
                .into(onImageLoadedListener);

    }

    private void loadIconIfNotEmpty(Context context, int idViewIcon, String url, RemoteViews remoteViews, int appWidgetId) {
        // An empty URL skips loading, which leaves whatever image the widget layout declares for
        // that view.
        if (!url.isEmpty()) {
            loadIcon(context, idViewIcon, url, remoteViews, appWidgetId);
        }
    }

    private int getInactiveColor() {
        // The same gray is used for every button whose state is 2.
        return Color.parseColor("#8C9294");
    }

    public void setLocale(Context context, String language) {

        // Null or empty leaves the resources in their current locale.
        if (language == null || language.equals(""))
            return;

        Locale locale = new Locale(language);
        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        // Changing the context's resource configuration makes later string lookups on it resolve
        // in this language, such as the panic label fallback in onUpdate. For example, "es"
        // selects Spanish strings where the app provides them.
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Widget ids come from the broadcast extra and are passed straight to onUpdate.
        final int[] appWidgetIds = intent.getIntArrayExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS);

        final String action = intent.getAction();

        // Only the update action is handled here. Deletion, enabling and other widget broadcasts
        // go to the base class, which dispatches them to its own callbacks.
        switch (action) {
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE: {
                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(context);
                onUpdate(context, appWidgetManager, appWidgetIds);
                break;
            }
            default:
                super.onReceive(context, intent);
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        final int N = appWidgetIds.length;

        // The stored language is saved again, and its code is then applied to the context before
        // any widget text is built. This way the fallback labels below come out in the app's
        // language.
        RenvaTroApplication.getInstance().saveLanguage(
                RenvaTroApplication.getInstance().getLanguage(), false);

        setLocale(context, RenvaTroApplication.getInstance().getLanguage().getCode());

        // Perform this loop procedure for each App Widget that belongs to this
        // provider
        for (int i = 0; i < N; i++) {
            // The layout is rebuilt from scratch for every id, so each update sends the full set
            // of icons, click handlers and colors rather than a partial change.
            int appWidgetId = appWidgetIds[i];

            String packageName = context.getPackageName();
            RemoteViews remoteViews = new RemoteViews(packageName, R.layout.widget);

            loadIconIfNotEmpty(context, R.id.ivPanic, settings.getPanicIconUrl(), remoteViews, appWidgetId);

            loadIconIfNotEmpty(context, R.id.icon_fire_widget, settings.getFireIconUrl(), remoteViews, appWidgetId);

            loadIconIfNotEmpty(context, R.id.ivEstoyAqui, settings.getIAmHereIconUrl(), remoteViews, appWidgetId);

            loadIconIfNotEmpty(context, R.id.ivEnCamino, settings.getOnMyWayIconUrl(), remoteViews, appWidgetId);

            loadIconIfNotEmpty(context, R.id.ivAsistencia, settings.getAssistanceIconUrl(), remoteViews, appWidgetId);

            // SOS Button
            if (RenvaTroApplication.getReaderConfig().getSosButtonState() == 1) {
                // State 1 is the only value that wires a click. The broadcast targets
                // WidgetReceiver with an action naming the button. Every button uses request code
                // 0, yet each gets its own PendingIntent because the actions differ.
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.smartpanics.android.MakroAPP2.action.SmartPanicsSosIntent");
                remoteViews.setOnClickPendingIntent(R.id.widget_sos_button, PendingIntent.getBroadcast(
                        context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            // An empty configured text falls back to the localized panic string; any non-empty
            // text is shown as configured.
            remoteViews.setTextViewText(R.id.txtWidgetSos, !RenvaTroApplication.getReaderConfig().getSosButtonText().equals("") ?
                    RenvaTroApplication.getReaderConfig().getSosButtonText() : context
                    .getText(R.string.panic));

            // Fire Button
            if (RenvaTroApplication.getReaderConfig().getFireButtonState() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.smartpanics.android.MakroAPP2.action.SmartPanicsFireIntent");
                remoteViews.setOnClickPendingIntent(R.id.widget_fire_button, PendingIntent.getBroadcast(
                        context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            // Assistance Button
            if (RenvaTroApplication.getReaderConfig().getAssistanceButtonState() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.smartpanics.android.MakroAPP2.action.SmartPanicsAssistanceIntent");
                remoteViews.setOnClickPendingIntent(R.id.widget_assistance_button, PendingIntent.getBroadcast(
                        context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            // SOS Timer Button
            if (RenvaTroApplication.getReaderConfig().getSosTimerButtonState() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.smartpanics.android.MakroAPP2.action.SmartPanicsSosTimerIntent");
                remoteViews.setOnClickPendingIntent(R.id.widget_sos_timer_button, PendingIntent.getBroadcast(
                        context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            // I am here Button
            if (RenvaTroApplication.getReaderConfig().getIAmHereButtonState() == 1) {
                Intent intent = new Intent(context, WidgetReceiver.class);
                intent.setAction("com.smartpanics.android.MakroAPP2.action.SmartPanicsIamHereIntent");
                remoteViews.setOnClickPendingIntent(R.id.widget_i_am_here_button, PendingIntent.getBroadcast(
                        context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            // Buttons Colors

            remoteViews.setInt(R.id.widget_sos_button, "setBackgroundColor",
                    RenvaTroApplication.getReaderConfig().getSosButtonState() == 2
                            ? getInactiveColor() : RenvaTroApplication
                            .getReaderConfig().getSosButtonColor());

            // Button states drive three settings. State 0 hides the button. State 2 keeps it
            // visible in the inactive gray without a click handler. State 1 shows it in its
            // configured color and makes it clickable. Any other value shows the configured color
            // without a handler.
            remoteViews.setInt(R.id.widget_fire_button, "setBackgroundColor",
                    RenvaTroApplication.getReaderConfig().getFireButtonState() == 2
                            ? getInactiveColor() : RenvaTroApplication
                            .getReaderConfig().getFireButtonColor());

            remoteViews.setInt(R.id.widget_assistance_button,
                    "setBackgroundColor",
                    RenvaTroApplication.getReaderConfig().getAssistanceButtonState() == 2
                            ? getInactiveColor() : RenvaTroApplication
                            .getReaderConfig().getAssistanceButtonColor());

            remoteViews.setInt(R.id.widget_sos_timer_button,
                    "setBackgroundColor",
                    RenvaTroApplication.getReaderConfig().getSosTimerButtonState() == 2 ? getInactiveColor()
                            : RenvaTroApplication.getReaderConfig().getSosTimerButtonColor());


            remoteViews.setInt(R.id.widget_i_am_here_button,
                    "setBackgroundColor",
                    RenvaTroApplication.getReaderConfig().getIAmHereButtonState() == 2 ? getInactiveColor()
                            : RenvaTroApplication.getReaderConfig().getIAmHereButtonColor());

            // Visibility only tells 0 apart from everything else, so a state-2 button stays on
            // screen even though it cannot be tapped.
            remoteViews.setViewVisibility(R.id.widget_sos_button,
                    RenvaTroApplication.getReaderConfig().getSosButtonState() == 0 ? View.GONE
                            : View.VISIBLE);

            remoteViews.setViewVisibility(R.id.widget_fire_button,
                    RenvaTroApplication.getReaderConfig().getFireButtonState() == 0 ? View.GONE
                            : View.VISIBLE);

            remoteViews.setViewVisibility(R.id.widget_assistance_button,
                    RenvaTroApplication.getReaderConfig().getAssistanceButtonState() == 0 ? View.GONE
                            : View.VISIBLE);

            remoteViews.setViewVisibility(R.id.widget_sos_timer_button,
                    RenvaTroApplication.getReaderConfig().getSosTimerButtonState() == 0 ? View.GONE
                            : View.VISIBLE);

            remoteViews.setViewVisibility(R.id.widget_i_am_here_button,
                    RenvaTroApplication.getReaderConfig().getIAmHereButtonState() == 0 ? View.GONE
                            : View.VISIBLE);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
    }

}
