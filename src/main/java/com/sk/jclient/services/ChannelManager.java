package com.sk.jclient.services;

import com.sk.jclient.ActionRequest;
import com.sk.jclient.AppController;
import com.sk.jclient.js.JsValue;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.util.Localizer;

import java.io.IOException;
import java.util.Vector;

/**
 * A service for storing and and retrieving channel properties
 * from application data.
 * </p>
 * Syntax: sk.getService("channelmanager.(setsubscription|getchannelattributes|listchannels|setsyncenabled|settimetolive|getchannelroot|getchannelid)");
 */
public final class ChannelManager implements ServiceHandler {

	/**
	 * Dispatches on the service method name. Arguments are read by position, so a missing required
	 * argument fails with an index error; an unknown name sets the result to null.
	 */
	public final void handle(ActionRequest request, AppController client) {
		if(request.command.equals("setsubscription")) {
			// Send the subscription change to the server.
			String channelId = request.args[0].toString();
			boolean subscribe = request.args[1].toBoolean();
			String callback = null;
			if(request.args.length>2) {
				callback = request.args[2].toString();
			}

			// The activity name is sent to the server as is, so it must match the server's
			// activity names exactly.
			String activity = (subscribe?"subscribeToChannel":"unsubscribeFromChannel");

			// The wait message is shown before the request goes out; the response handler that
			// runs the callback is what is expected to clear it.
			client.setBusy(true, Localizer.get("please_wait"));
            sendRequest(buildRequest(channelId, activity), client, callback);
            return;
		}
		else if(request.command.equals("getchannelattributes")) {
			request.result = loadChannelDescriptor(request.args[0].toString());
			return;
		}
		else if(request.command.equals("listchannels")) {
			request.result = listChannels(request.args[0].toString());
			return;
		}
		else if(request.command.equals("setsyncenabled")) {
			String channelId = request.args[0].toString();
			String enableSync = request.args[1].toString();
			String callback = null;			
			if(request.args.length>2) {
				callback = request.args[2].toString();
			}
			String activity = (Component.parseBoolean(enableSync)?"setClientChannelSyncEnabled":"setClientChannelSyncDisabled");

			// ask the server to change the channel's sync setting
			client.setBusy(true, Localizer.get("please_wait"));
            sendRequest(buildRequest(channelId, activity), client, callback);
            return;
		}
		else if(request.command.equals("settimetolive")) {
			// send request to server to set the new ttl
			String channelId = request.args[0].toString();
			String timeToLive = request.args[1].toString();
			String callback = null;
			if(request.args.length>2) {
				callback = request.args[2].toString();
			}
			// The value is appended without encoding, so a time to live holding '&' or '=' would
			// add extra request parameters.
			String activity = "setClientChannelTtl&timeToLive="+timeToLive;

			client.setBusy(true, Localizer.get("please_wait"));
            sendRequest(buildRequest(channelId, activity), client, callback);
            return;
		}
		else if(request.command.equals("getchannelroot")) {
			request.result = new JsValue(findChannelRoot());
			return;
		}
		else if(request.command.equals("getchannelid")) {
			try {
				request.result = getChannelId(request.args[0].toString());
				return;
			}
			catch(Exception e) {
				request.result = new JsValue();				
			}
		}
		else {
			request.result = null;
		}
	}

	/**
	 * Submit a request to the server and remember the callback to run
	 * when the response arrives.
	 * @param request The encoded service request.
	 * @param client The application controller used to send the request.
	 * @param callback The callback to run on the response.
	 */
	private static void sendRequest(final String request, AppController client, String callback) {
		// The callback is stored on the client after the send but before the flush, so it is in
		// place before the request can actually leave and its response arrive.
		client.syncStatus.send(request, 1);
		client.syncCallback = callback;
		client.syncStatus.flush();
	}

	private static String buildRequest(String channelId, String activity) {
		// The channel id and activity are concatenated without encoding.
		return "application=channelManager&channelId="+channelId+"&activity="+activity;
	}

	public final String toString() {
		return "channelmanager";
	}

	public final void shutdown() {
	}

	/**
	 * Load channel descriptor for the specified channel root.
	 * @param channelRoot The channel root
	 * @return 	The channel descriptor loaded from the resource store, <code>JsValue.NULL</code>
	 * 			if it can't be loaded.
	 */
	private static JsValue loadChannelDescriptor(final String channelRoot) {
		// The descriptor is a list of key=value lines. A key runs up to the last '=' before the
		// line break, so "a=b=c" gives key "a=b" and value "c".
		JsValue jsChannel = JsValue.newObject(0);
		try {
			byte[] desc;
			if((desc = AppController.resourceStore.read(channelRoot+"/channel.desc"))!=null) {
				String descString = new String(desc);
				// start of the current key or value
				int start = 0;
				String key=null;
				String value=null;
				int descLen = 0;
				if((descLen = descString.length())==0) {
					jsChannel = JsValue.NULL;
				}
				else {
					for(int a=0;a<descLen;a++) {
						char c;
						if((c = descString.charAt(a))=='=') {
							key = descString.substring(start, a);
							start = a+1;
						}
						else if( (c == '\n') || (a+1==descLen) ) {
							int end = (c == '\n') ? a : a+1;
							// Removes a trailing '\r' so files with CRLF line endings parse the
							// same as LF ones.
							value = descString.charAt(end-1)=='\r'?descString.substring(start, end-1):descString.substring(start, end);
							start = a+1;
							jsChannel.set(new JsValue(key), new JsValue(value));
						}				
					}
				}
			}
			else {
				jsChannel = JsValue.NULL;
			}
		}
		catch(IOException ioe) {
			jsChannel = JsValue.NULL;
		}
		return jsChannel;
	}

	/**
	 * List all children of this channel, read from the comma separated
	 * "children" attribute of its descriptor.
	 * 
	 * @param channelRoot
	 *            The path of the channel.
	 * @return A <code>JsValue</code> holding the child channels by index.
	 */
    private JsValue listChannels(final String channelRoot) {
        try {
            // If there is no descriptor or no "children" key, the call chain throws and the catch
            // returns an empty value.
            String children = loadChannelDescriptor(channelRoot).get(new JsValue("children")).toString();
            JsValue result = JsValue.newObject(0);

            int childrenStart = 0;
            int childrenLength = children.length();
            int childrenCount = 0;
            int a=0;
            while(a<childrenLength) {
                if(children.charAt(a)==',') {
                    result.set(new JsValue(childrenCount), new JsValue(children.substring(childrenStart, a)));
                    childrenStart = a+1;
                    childrenCount++;
                 }
                 a++;
            }
            // add remainder
            result.set(new JsValue(childrenCount), new JsValue(children.substring(childrenStart, a)));
            return result;
        }
        catch(Exception e) {
            return new JsValue();
        }
    }

	private static String findChannelRoot() {
		Vector folders = AppController.resourceStore.list("CH/");
		for(int a=0;a<folders.size();a++) {
			String folder;
			// Only folder names longer than 11 characters count as channels. The last character,
			// assumed to be a trailing '/', is removed, so "CH/" + "abcdefghijk/" becomes
			// "/CH/abcdefghijk".
			if((folder = (String)folders.elementAt(a)).length()>11) {
				return "/CH/"+folder.substring(0, folder.length()-1);
			}
		}
		// Returns an empty string when no folder qualifies.
		return "";
	}

	/**
	 * Get the id of the channel at the specified path.
	 * @param channel_path The path of the channel.
	 * @return The id of the channel at channel_path. 
	 */
	private final JsValue getChannelId(final String channel_path) throws IllegalArgumentException, IOException {
		JsValue jsChannel = loadChannelDescriptor(channel_path);
		return new JsValue(jsChannel.get(new JsValue("id")).toString());
	}
}
