package com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does for the tests what Android does for the app: binds hand out the running services, started services get their
 * intents, activities that are started come up, and the media player knows every track it is given.
 */
final class Host
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, Service> services = new HashMap<String, Service>();
	private final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();
	private final Map<Activity, ActivityController<?>> activities = new HashMap<Activity, ActivityController<?>>();

	Host()
	{
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		bindable(new Intent(app, AudioCacheService.class));
		bindable(new Intent("com.norridex.de.passaro.papa.capim.tui.tui.zelzel.jagoandevelopers.audio.action.START", null, app, AudioService.class));
	}

	/** Lets bindService with this intent reach the service, which is created on the first bind. */
	void bindable(Intent intent)
	{
		Service service = service(intent.getComponent().getClassName());
		binds.add(new Intent.FilterComparison(intent));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type)
	{
		return (T)service(type.getName());
	}

	private Service service(String className)
	{
		Service service = services.get(className);
		if (service == null)
		{
			try
			{
				service = Robolectric.buildService((Class<? extends Service>)Class.forName(className)).create().get();
			}
			catch (ClassNotFoundException e)
			{
				throw new IllegalStateException(e);
			}
			services.put(className, service);
		}
		return service;
	}

	/** Ends every service as Android does with the app's process, letting them save what they save; binds then create them anew. */
	void endServices()
	{
		for (Service service : new ArrayList<Service>(services.values()))
		{
			service.onDestroy();
		}
		services.clear();
		settle();
		for (Intent.FilterComparison bind : new ArrayList<Intent.FilterComparison>(binds))
		{
			binds.remove(bind);
			bindable(bind.getIntent());
		}
	}

	/** Runs the main looper and hands every started service its intents (Robolectric lists binds among them too) until nothing is left to do. */
	void settle()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			Service service = service(intent.getComponent().getClassName());
			if (binds.contains(new Intent.FilterComparison(intent)))
			{
				continue;
			}
			if (service instanceof IntentService)
			{
				try
				{
					Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
			}
			else
			{
				service.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets background tasks finish: runs the main looper until the condition holds, for at most five seconds. */
	void await(java.util.function.BooleanSupplier condition)
	{
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
		{
			settle();
			Thread.yield();
		}
	}

	/** Brings up the activity that the given one started last. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T next(Activity from)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		try
		{
			ActivityController<T> controller = Robolectric.buildActivity((Class<T>)Class.forName(intent.getComponent().getClassName()), intent).setup();
			T activity = controller.get();
			activities.put(activity, controller);
			settle();
			return activity;
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The entry of the row's context menu with the given title, or null when the menu lacks it. */
	static MenuItem rowMenuEntry(Activity screen, int position, int titleId)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId)))
			{
				return menu.getItem(i);
			}
		}
		return null;
	}

	/** Taps the launcher's entry for the screen and brings the screen up. */
	<T extends Activity> T open(Activity000 launcher, Class<T> screen)
	{
		((android.widget.LinearLayout)launcher.findViewById(R.id.screens)).getChildAt(java.util.Arrays.asList(Activity000.SCREENS).indexOf(screen) + 1).performClick();
		return next(launcher);
	}

	/** Takes an activity that next() brought up through pause, stop and destroy, as when the person leaves it. */
	void close(Activity activity)
	{
		activities.remove(activity).pause().stop().destroy();
		settle();
	}

	/** Recreates an activity that next() brought up, as turning the device does, and returns the new instance. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T recreate(T activity)
	{
		ActivityController<T> controller = (ActivityController<T>)activities.remove(activity);
		controller.recreate();
		activities.put(controller.get(), controller);
		settle();
		return controller.get();
	}
}
