/*
 * Helper whose constructor ignores its arguments and whose start and stop bodies are empty.
 */
package app.voip.settings;

import android.content.Context;

public class ScreenHelper implements DefaultKeys
{
	public ScreenHelper(Context context, VoipConfig configure)
	{
	
	}
	
	public void start()
	{
	
	}
	
	public void stop()
	{
	
	}
	
	
}
