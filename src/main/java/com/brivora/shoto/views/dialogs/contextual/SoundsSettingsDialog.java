/*
 * Builds a sounds-and-alerts settings dialog with three toggles whose changes are saved to local
 * preferences. The notification toggle also sends its new value to the server in a background task
 * and, if the request fails, flips the toggle and the stored preference back. The tap and success
 * toggles are only stored locally.
 */
package com.brivora.shoto.views.dialogs.contextual;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import com.brivora.shoto.R;
import com.brivora.shoto.lib.Util;
import com.brivora.shoto.lib.eventbus.EventBus;
import com.brivora.shoto.lib.eventbus.events.SettingsChangedEvent;
import com.brivora.shoto.lib.network.Request;
import com.brivora.shoto.lib.network.RequestParams;
import com.brivora.shoto.lib.network.SyncAPI;
import com.brivora.shoto.lib.util.ExceptionHandler;
import com.brivora.shoto.lib.util.JsonUtil;
import com.brivora.shoto.lib.util.PreferencesUtil;
import com.brivora.shoto.threads.queues.executors.ListAdapterExecutor;
import com.brivora.shoto.threads.tasks.VoidTask;
import com.brivora.shoto.views.SettingsItemToggle;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

public class SoundsSettingsDialog extends ContextMenuDialog {
	
	/**
	 * Kept as a field so the listener can pass it to the API call, which may revert it.
	 */
	SettingsItemToggle notifications;
	WeakReference<Context> context;
	/**
	 * Supplied by the caller and used only for the toggle's initial state.
	 */
	boolean enable_notification_sound;
	
	public SoundsSettingsDialog( Context context, boolean enable_notification_sound ) {
		super( context, null );
		this.context = new WeakReference<Context>( context );
		this.enable_notification_sound = enable_notification_sound;
	}

	@Override
	protected void setupOptions() {
		
		title.setVisibility( View.VISIBLE );
		title.setText( Util.getString( R.string.settings_sounds_and_alerts ).toUpperCase() );
		
		notifications = (SettingsItemToggle) createOption( Util.getString( R.string.settings_notifications ) );
		// The initial state is set before the listener is attached, so opening the dialog does not
		// trigger a server request.
		notifications.setChecked( enable_notification_sound );
		notifications.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				try {
					// The preference is written before the request, so local state follows the
					// user at once; onPostExecute undoes it on failure.
					PreferencesUtil.setNotificationSoundSetting( isChecked );
					JSONObject loc_params = new JSONObject();
					loc_params.put( "enable_notification_sound", isChecked );
					callSoundSettingsAPI( loc_params, notifications );
				} catch ( Exception e ) {
					// Errors from building the JSON are only reported; the toggle and the stored
					// preference keep the new value and no request is sent.
					ExceptionHandler.sendException( e );
				}
			}
		} );
		
		wrapper.addView( notifications );
		
		SettingsItemToggle tap = (SettingsItemToggle) createOption( Util.getString( R.string.settings_button_tap_sounds ) );
		// The Boolean is unboxed, so a null from getTapSoundSetting would throw here.
		tap.setChecked( PreferencesUtil.getTapSoundSetting().booleanValue() );
		tap.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				PreferencesUtil.setTapSoundSetting( isChecked );
			}
		} );
		
		wrapper.addView( tap );
		
		SettingsItemToggle success = (SettingsItemToggle) createOption( Util.getString( R.string.settings_button_success_sounds ) );
		success.setChecked( PreferencesUtil.getSuccessSoundSetting().booleanValue() );
		success.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
				PreferencesUtil.setSuccessSoundSetting( isChecked );
			}
		} );
		
		wrapper.addView( success );
		
	}
	
	@Override
	protected View createOption( String text ) {
		// setupOptions casts each result to SettingsItemToggle, so this must keep returning that
		// type.
		final SettingsItemToggle i = new SettingsItemToggle( getContext(), null );
		i.setTitle( text );
		return i;
	}

	protected void callSoundSettingsAPI( final JSONObject params, final SettingsItemToggle toggler ) {
		new VoidTask() {			
			// Set on the background thread and read in onPostExecute, which runs only after
			// doInBackground has returned.
			boolean success = false;
		
			@Override
			protected Void doInBackground( Void... voids ) {
				String url = SyncAPI.getUserUrlV2( "/settings" );
				SyncAPI api = SyncAPI.getInstance();
				// The JSON is flattened into a string map for the PUT; with the notification
				// toggle it holds the single key enable_notification_sound.
				Map<String, String> m = JsonUtil.convertJsonString( params );
				RequestParams p = new RequestParams( m );
				api.put( new Request( url, "v2/settings" ), p );
				// The outcome is read from the shared api instance right after the put.
				if ( api.getSuccess() ) success = true;
				return null;
			}
			
			@Override
			protected void onPostExecute( Void result ) {
				super.onPostExecute( result );
				// revert the toggle when the server did not accept the change (without its
				// listener, which would send the change again)
				if ( !success && toggler != null ) {
					toggler.setChecked( !toggler.isChecked(), false );
					// The preference is re-synced to the reverted toggle. For example, if the user
					// turns sounds on and the request fails, the toggle and the preference both go
					// back to off.
					PreferencesUtil.setNotificationSoundSetting( toggler.isChecked() );
				}
				if ( success ) {
					// Other listeners are told only about changes the server accepted, and they
					// receive the same params that were sent.
					EventBus.getDefault().post( new SettingsChangedEvent( params ) );
				}
			}
			
		}.executeOnExecutor( ListAdapterExecutor.getExecutor() );
	}
	
}
