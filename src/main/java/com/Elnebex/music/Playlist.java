/*
 * Holds a playlist as plain mutable fields. PlaylistLoader works in two steps: open parses the
 * whole file to JSON and takes its timestamp, then read builds a Playlist from that JSON. read can
 * be cancelled between entries, and write serialises the playlist given to the constructor.
 * PlaylistExpander is itself a Playlist: the caller fills its fields, it adds one AudioItem per
 * array index, and toPlaylist hands its collections to a plain Playlist. Both classes expose
 * volatile flags, so another thread can poll their progress or cancel them.
 */
package com.Elnebex.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A list of audio entries with its folders, groups and options. PlaylistLoader keeps it as JSON
 * in one of the app's private files; PlaylistExpander builds a new one from resource arrays.
 */
public class Playlist
{
	String id;
	String title;
	/**
	 * Empty rather than null: JSONObject.put drops a key whose value is null, and read then fails
	 * on getString.
	 */
	String folder = "";
	String cacheFolder = "";
	String baseFolder = "";
	int version;
	ArrayList<AudioItem> entries = new ArrayList<>();
	ArrayList<String> groups = new ArrayList<>();
	int currentIndex;
	HashMap<String, String> options = new HashMap<>();

	Playlist(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	/**
	 * Opens and reads a saved playlist, or writes the one it was made with. Setting state to
	 * CANCELLED stops a read between two entries.
	 */
	static class PlaylistLoader
	{
		enum CancelState
		{
			NONE,
			CANCELLED
		}

		/**
		 * Volatile so a cancel set on another thread is seen by the reading loop.
		 */
		volatile CancelState state = CancelState.NONE;
		// When the opened file was saved, in milliseconds since the epoch.
		long timestamp;

		private final Playlist playlist;
		/**
		 * Set by open and used by read, so read needs a successful open first.
		 */
		private JSONObject json;
		/**
		 * reading and writing are true only while an operation runs. failed stays true once any
		 * JSON error has occurred.
		 */
		private volatile boolean reading, writing, failed;

		PlaylistLoader()
		{
			// A loader built without a playlist can open and read but not write.
			this(null);
		}

		PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it can't
		 * be read as a playlist.
		 */
		void open(Context context, String filename) throws IOException
		{
			reading = true;
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename)))
			{
				// Sized from the file length, and readFully either fills it or throws
				// EOFException.
				byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
				in.readFully(data);
				json = new JSONObject(new String(data, "UTF-8"));
				// A file without a timestamp fails here, before read is tried.
				timestamp = json.getLong("timestamp");
			}
			catch (JSONException e)
			{
				// Only JSON errors set failed, and FileNotFoundException and other IOExceptions
				// pass through without setting it.
				failed = true;
				throw new IOException(e);
			}
			finally
			{
				// Cleared on every exit, success or failure.
				reading = false;
			}
		}

		/**
		 * Returns the opened playlist, or null when the read was cancelled.
		 */
		Playlist read(Context context) throws IOException
		{
			reading = true;
			try
			{
				// Every key must be present, or JSONException is thrown and turned into
				// IOException.
				Playlist loaded = new Playlist(json.getString("id"), json.getString("title"));
				loaded.folder = json.getString("folder");
				loaded.cacheFolder = json.getString("cacheFolder");
				loaded.baseFolder = json.getString("baseFolder");
				loaded.version = json.getInt("version");
				loaded.currentIndex = json.getInt("currentIndex");
				JSONArray groups = json.getJSONArray("groups");
				for (int i = 0; i < groups.length(); i++)
				{
					loaded.groups.add(groups.getString(i));
				}
				JSONObject options = json.getJSONObject("options");
				for (Iterator<String> keys = options.keys(); keys.hasNext(); )
				{
					String key = keys.next();
					loaded.options.put(key, options.getString(key));
				}
				JSONArray entries = json.getJSONArray("entries");
				// The cancel flag is checked before each entry, and any entries already added are
				// discarded with the playlist.
				for (int i = 0; (i < entries.length()) && !isCancelled(); i++)
				{
					JSONObject entry = entries.getJSONObject(i);
					AudioItem item = new AudioItem(entry.getString("file"), entry.getString("title"),
						entry.getString("description"), entry.getString("trackType"));
					item.duration = entry.getLong("duration");
					loaded.entries.add(item);
				}
				// A cancel that comes after the last entry still yields null.
				return isCancelled() ? null : loaded;
			}
			catch (JSONException e)
			{
				failed = true;
				throw new IOException(e);
			}
			finally
			{
				reading = false;
			}
		}

		/**
		 * Writes the playlist with the current time as its save time.
		 */
		void write(Context context, String filename) throws IOException
		{
			writing = true;
			// MODE_PRIVATE replaces the whole file.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONArray entries = new JSONArray();
				// Needs the playlist given to the constructor.
				for (AudioItem item : playlist.entries)
				{
					entries.put(new JSONObject().put("file", item.file).put("title", item.title)
						.put("description", item.description).put("trackType", item.trackType)
						.put("duration", item.duration));
				}
				JSONObject saved = new JSONObject()
					.put("timestamp", System.currentTimeMillis())
					.put("id", playlist.id)
					.put("title", playlist.title)
					.put("folder", playlist.folder)
					.put("cacheFolder", playlist.cacheFolder)
					.put("baseFolder", playlist.baseFolder)
					.put("version", playlist.version)
					.put("currentIndex", playlist.currentIndex)
					.put("groups", new JSONArray(playlist.groups))
					.put("options", new JSONObject((Map<?, ?>) playlist.options))
					.put("entries", entries);
				out.write(saved.toString().getBytes("UTF-8"));
			}
			catch (JSONException e)
			{
				failed = true;
				throw new IOException(e);
			}
			finally
			{
				writing = false;
			}
		}

		boolean isCancelled()
		{
			return CancelState.CANCELLED == state;
		}

		boolean hasFailed()
		{
			return failed;
		}

		boolean isReading()
		{
			return reading;
		}

		boolean isWriting()
		{
			return writing;
		}
	}

	/**
	 * Builds a new playlist from the fields copied in and one entry per expanded file.
	 */
	static class PlaylistExpander extends Playlist
	{
		/**
		 * started is set by expand and cleared by toPlaylist, and running is true only during the
		 * loop. cancelled, once set, is never reset and stops the loop before the next entry.
		 */
		private volatile boolean started, running, cancelled;

		PlaylistExpander(String id, String title)
		{
			super(id, title);
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			started = true;
			running = true;
			// Every array is indexed up to files.length, so the other three must be at least as
			// long or ArrayIndexOutOfBoundsException is thrown.
			for (int i = 0; (i < files.length) && !cancelled; i++)
			{
				// Appends to any entries already present, since expand never clears them.
				entries.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			running = false;
			// Returns itself, so a call can be chained into toPlaylist.
			return this;
		}

		Playlist toPlaylist()
		{
			Playlist playlist = new Playlist(id, title);
			playlist.folder = folder;
			playlist.cacheFolder = cacheFolder;
			playlist.baseFolder = baseFolder;
			playlist.version = version;
			// The lists and the options map are shared, not copied, so later changes to the
			// expander's entries show in the returned playlist.
			playlist.entries = entries;
			playlist.groups = groups;
			playlist.currentIndex = currentIndex;
			playlist.options = options;
			// Only started is reset, while running and cancelled keep their values.
			started = false;
			return playlist;
		}

		void cancel()
		{
			// Takes effect at the next loop check, and entries already added stay.
			cancelled = true;
		}

		boolean isCancelled()
		{
			return cancelled;
		}

		boolean isStarted()
		{
			return started;
		}

		boolean isRunning()
		{
			return running;
		}
	}
}
