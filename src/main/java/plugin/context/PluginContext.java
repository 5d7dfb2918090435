package plugin.context;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context handed to a plugin's components; it runs everything through the given context.
 */
public class PluginContext extends ContextWrapper {
	public PluginContext(Context base) {
		super(base);
	}
}
