package com.melvorio.app.richdad;

import android.app.Activity;
import android.content.Context;

/**
 * An Event built from replay JSON, with type "PAST" and a URL pointing at the stored file.
 */
public class ReplayEvent extends Event {
	public ReplayEvent(Context c) {
		super(c);
	}
	public ReplayEvent(Context c,  Activity a) {
		super(c, a);
	}
	
	@Override
	public void populateFromSelf() {
		// Perform super populate to grab generic fields: the order is important since we're overriding
		super.populateFromSelf();
		
		// Fixed as "PAST" regardless of what the JSON says.
		type = TYPE_PAST;
		sourceId = getJSONInt("source_id");
		mediaId = getJSONInt("media_id");
		replayId = getJSONInt("replay_id");
				
		// JSON Fields
		protocol = getJSONString("serve_protocol");
		server = getJSONString("serve_server");
		streamer = getJSONString("serve_streamer");
		directory = getJSONString("serve_directory");
		fileName = getJSONString("file_name");

		// Default replay
		liveURL = buildMediaURL(protocol, server, streamer, directory, fileName);
	}
}
