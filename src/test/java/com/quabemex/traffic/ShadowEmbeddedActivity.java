package com.quabemex.traffic;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host fix: Robolectric's ShadowActivity answers getParent() from its own field and so loses the
 * parent that LocalActivityManager gives the app's embedded tab activities; these answer with the
 * parent the activity was attached to. Activity and ActivityGroup both get it, so that nested
 * tab hosts (an ActivityGroup inside an ActivityGroup) share one shadow class.
 */
public class ShadowEmbeddedActivity {

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivityGroup {
		@Implementation
		@Override
		protected Activity getParent() {
			Activity parent = super.getParent();
			return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	@Implements(Activity.class)
	public static class Plain extends Group {
	}
}
