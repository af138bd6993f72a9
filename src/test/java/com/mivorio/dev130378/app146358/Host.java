/*
 * Test helper that stands in for Android when station screens run under Robolectric. It keeps a
 * map from each service class to the one instance it uses. The constructor creates
 * AudioCacheService and AudioService and registers their binders, so a screen's bindService
 * reaches those same instances. run feeds every started intent either to a freshly built
 * IntentService or to the kept instance for that class, which is why host.get returns the very
 * AudioService a screen drives. The static helpers open a station, read a row's track, and ask for
 * a row's track info while waiting for the result.
 */
package com.mivorio.dev130378.app146358;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Plays Android's part under Robolectric: runs the services the app started (one instance per
 * service class, as the system keeps) and delivers what is queued on the main looper.
 */
final class Host
{
    /**
     * Filled by bindable, and by run the first time a non-IntentService class is started.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    /**
     * Creates the bound services, so a screen's bindService gets their binders, and gives MediaPlayer media info.
     * Robolectric keeps one binder for every bindService: the last registered, AudioService, which the stations bind.
     */
    Host()
    {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bindable(AudioCacheService.class);
        bindable(AudioService.class);
    }

    private void bindable(Class<? extends Service> type)
    {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        // The binder from the instance's own onBind is what bindService calls for this component
        // receive.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T get(Class<T> type)
    {
        return (T) services.get(type);
    }

    /** Runs started services and idles the main looper until nothing more is started. */
    @SuppressWarnings("unchecked")
    void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Stops after 50 rounds even if services keep starting each other. Each round idles the
        // looper first, so broadcasts from the previous intent are delivered before the next
        // intent is handled.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService is built for each intent and destroyed after handling it, so
                // none is kept in the map.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Service service = services.get(type);
                if (service == null)
                    services.put(type, service = Robolectric.buildService(type, intent).create().get());
                // The round number serves as the startId.
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    /** Opens a station with a new host's services running. */
    static <T extends Activity> T open(Class<T> type) throws Exception
    {
        Host host = new Host();
        // setup takes the activity through create, start and resume; host.run then handles the
        // services it started.
        T station = Robolectric.buildActivity(type).setup().get();
        host.run();
        return station;
    }

    /** The station's track at a row of its list. */
    static AudioItem item(Activity station, int row)
    {
        // Assumes the recycler's adapter is a PlaylistAdapter; any other adapter makes the cast
        // throw.
        return ((PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** Asks for the track info of a row through the context menu (group 6), then idles the main looper until done holds. */
    static <T extends Activity> T askTrackInfo(T station, int row, Predicate<T> done) throws Exception
    {
        // The menu item's id carries the row, and group 6 picks the track-info action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        station.onContextItemSelected(item);
        // Polls up to 500 times with 20 ms sleeps, about 10 s, then idles once more so work posted
        // after done turned true also runs.
        for (int i = 0; i < 500 && !done.test(station); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return station;
    }
}
