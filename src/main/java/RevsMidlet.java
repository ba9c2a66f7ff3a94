/*
 * Starts the game once, loads the English string dictionary, builds the canvas, restores saved
 * progress from a record store and starts the game loop; destroyApp and stop both save before the
 * app ends. Saving and loading go through openStore, which opens the store, decides whether there
 * is room to write and, on first run, creates the five records that writeRecords and readRecords
 * later address by ID. Both methods must keep the same record IDs, field order and field sizes.
 * The static helpers read a '|'-separated dictionary, raw bytes, big-endian shorts and images from
 * the application's resources.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RevsMidlet extends MIDlet
{
	RevsCanvas game;
	RecordStore rs;
	static int realFreeSpace;
	static boolean vibrate = true;
	static boolean record = true;
	
	protected void startApp() throws MIDletStateChangeException
	{
		// startApp runs again after every resume from pause; setup only happens while no screen
		// has been shown yet, so the canvas and saved data are built once.
		if (Display.getDisplay(this).getCurrent() == null)
		{
			Messages.setLanguage("EN");
			// The dictionary must load before the next line, because loading replaces
			// Messages.strings.
			RevsMidlet.loadDictionary("/res/dict.EN");
			Messages.strings[4][0] += " " + "1.0.36";
			game = new RevsCanvas(this);
			loadGame();
			Display.getDisplay(this).setCurrent(game);
			game.startGame();
		}
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		// Saving is skipped when startApp never built the canvas, since writeRecords reads its
		// fields.
		Display.getDisplay(this).setCurrent(null);
		if (game != null)
		{
			System.out.println("destroyapp save");
			saveGame();
			game.stopThread();
		}
	}
	
	public void stop()
	{
		saveGame();
		notifyDestroyed();
	}
	
	/**
	 * Format: '\r' is ignored, each '\n' ends a line, and '|' closes the current lines into one
	 * entry; text between the last newline and '|' is discarded. For example, "A\nB\n|C" gives
	 * entries {"A","B"} and {"C"}.
	 */
	static void loadDictionary(String fileName)
	{
		StringBuffer sb = new StringBuffer();
		int c;
		Vector lines = null;
		Vector entries = null;
		InputStream file = openResource(fileName);
		try
		{
			while ((c = file.read()) != -1)
			{
				if (c == '\r')
				{
					continue;
				}
				else if (c == '\n')
				{
					if (lines == null) lines = new Vector();
					lines.addElement(sb.toString());
					sb.setLength(0);
				}
				else if (c == '|')
				{
					sb.setLength(0);
					if (lines != null && lines.size() > 0)
					{
						String s[] = new String[lines.size()];
						lines.copyInto(s);
						lines.setSize(0);
						if (entries == null) entries = new Vector(50);
						entries.addElement(s);
					}
				}
				else
				{
					sb.append((char) c);
				}
			}
			// The text after the last '|' always becomes one more entry, even when empty, so a
			// file ending in "|" adds an entry holding "".
			if (lines == null) lines = new Vector();
			lines.addElement(sb.toString());
			sb.setLength(0);
			if (lines != null && lines.size() > 0)
			{
				String s[] = new String[lines.size()];
				lines.copyInto(s);
				lines.setSize(0);
				if (entries == null) entries = new Vector(50);
				entries.addElement(s);
			}
			file.close();
			// Messages.strings is replaced only after the whole stream was read; if the stream is
			// null or a read fails, the exception is swallowed and the previous strings stay.
			Messages.strings = new String[entries.size()][];
			entries.copyInto(Messages.strings);
		}
		catch (Exception a)
		{
		}
		lines = null;
		entries = null;
		sb = null;
		file = null;
		System.gc();
	}
	
	/**
	 * Writes only when openStore found enough free space; errors are swallowed, so a failed save
	 * leaves the previous records unchanged.
	 */
	void saveGame()
	{
		try
		{
			openStore();
			if (record)
			{
				writeRecords(false);
			}
			closeStore();
		}
		catch (Exception a)
		{
		}
	}
	
	void loadGame()
	{
		try
		{
			openStore();
			readRecords();
			closeStore();
		}
		catch (Exception a)
		{
		}
	}
	
	static final void vibrate(int amplitude, long duration)
	{
		// The first IllegalStateException turns vibration off for the rest of the run, and because
		// this flag is saved in record 5 it stays off in later runs.
		if (!vibrate) return;
		try
		{
			DeviceControl.startVibra(amplitude, duration);
		}
		catch (IllegalStateException a)
		{
			vibrate = false;
		}
	}
	
	/**
	 * Record layout: 1 holds record times as shorts, 2 holds unlock bytes, 3 holds names as chars,
	 * 4 holds each score as an int length and then its chars, and 5 holds numRaces and vibrate.
	 * With create true the records are added in this order, so they get IDs 1 to 5.
	 */
	void writeRecords(boolean create)
	{
		try
		{
			// dos writes into bo, and bo.reset() after each record makes each record hold only its
			// own fields.
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bo);
			int a;
			byte[] output;
			
			//save record times
			for (a = 0; a < game.recordTimes.length; a++) dos.writeShort(game.recordTimes[a]);
			
			output = bo.toByteArray();
			if (!create) rs.setRecord(1, output, 0, output.length);
			else rs.addRecord(output, 0, output.length);
			bo.reset();
			
			//save unlocked races
			for (a = 0; a < game.trackLocked.length; a++) dos.writeByte(game.trackLocked[a]);
			
			output = bo.toByteArray();
			if (!create) rs.setRecord(2, output, 0, output.length);
			else rs.addRecord(output, 0, output.length);
			bo.reset();
			
			//save player names
			for (a = 0; a < game.highScoreNames.length; a++) dos.writeChars(game.highScoreNames[a]);
			
			output = bo.toByteArray();
			if (!create) rs.setRecord(3, output, 0, output.length);
			else rs.addRecord(output, 0, output.length);
			bo.reset();
			
			//save all-time score
			for (a = 0; a < game.highScores.length; a++)
			{
				// Scores have a length prefix because their lengths vary.
				dos.writeInt(game.highScores[a].length());
				dos.writeChars(game.highScores[a]);
			}
			
			output = bo.toByteArray();
			if (!create) rs.setRecord(4, output, 0, output.length);
			else rs.addRecord(output, 0, output.length);
			bo.reset();
			
			dos.writeByte(game.numRaces);
			dos.writeBoolean(vibrate);
			
			output = bo.toByteArray();
			if (!create) rs.setRecord(5, output, 0, output.length);
			else rs.addRecord(output, 0, output.length);
			bo.reset();
			
			bo.close();
			dos.close();
			bo = null;
			dos = null;
			output = null;
		}
		catch (Exception a)
		{
		}
	}
	
	void readRecords()
	{
		try
		{
			ByteArrayInputStream bi;
			DataInputStream dis;
			int a;
			
			//read record times
			bi = new ByteArrayInputStream(rs.getRecord(1));
			dis = new DataInputStream(bi);
			for (a = 0; a < game.recordTimes.length; a++) game.recordTimes[a] = dis.readShort();
			bi.close();
			dis.close();
			
			//read unlocked races
			bi = new ByteArrayInputStream(rs.getRecord(2));
			dis = new DataInputStream(bi);
			for (a = 0; a < game.trackLocked.length; a++) game.trackLocked[a] = dis.readByte();
			bi.close();
			dis.close();
			
			//read player names
			bi = new ByteArrayInputStream(rs.getRecord(3));
			dis = new DataInputStream(bi);
			StringBuffer sb = new StringBuffer();
			for (a = 0; a < game.highScoreNames.length; a++)
			{
				sb.append(dis.readChar());
				sb.append(dis.readChar());
				sb.append(dis.readChar());
				game.highScoreNames[a] = sb.toString();
				sb.setLength(0);
			}
			bi.close();
			dis.close();
			
			//read alltime score
			bi = new ByteArrayInputStream(rs.getRecord(4));
			dis = new DataInputStream(bi);
			for (a = 0; a < game.highScores.length; a++)
			{
				int b = dis.readInt();
				for (int c = 0; c < b; c++)
				{
					sb.append(dis.readChar());
				}
				game.highScores[a] = sb.toString();
				sb.setLength(0);
			}
			bi.close();
			dis.close();
			
			//read options
			bi = new ByteArrayInputStream(rs.getRecord(5));
			dis = new DataInputStream(bi);
			game.numRaces = dis.readByte();
			vibrate = dis.readBoolean();
			bi.close();
			dis.close();
			bi = null;
			dis = null;
			
			sb = null;
			// A stored numRaces of 0 counts as unset and becomes 8.
			if (game.numRaces == 0) game.numRaces = 8;
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Creates "RevsRS" if it does not exist. Below 3 KB free, record is set to false and saving is
	 * turned off. An empty store gets records 1 to 5 from the current game values, so the later
	 * setRecord and getRecord calls by ID find them.
	 */
	void openStore() throws RecordStoreException, IOException, RecordStoreNotOpenException
	{
		if (rs == null) rs = RecordStore.openRecordStore("RevsRS", true);
		realFreeSpace = rs.getSizeAvailable();
		if (realFreeSpace < 3 * 1024)
		{
			record = false;
		}
		else
		{
			record = true;
		}
		if (record && rs.getNumRecords() == 0) writeRecords(true);
	}
	
	void closeStore() throws RecordStoreException, RecordStoreNotOpenException
	{
		// Setting rs to null makes the next openStore reopen the store.
		if (rs != null)
		{
			rs.closeRecordStore();
			rs = null;
		}
	}
	
	static void readResourceBytes(String fileName, byte buffer[])
	{
		InputStream file = openResource(fileName);
		try
		{
			int n = 0, r;
			// A stream may return fewer bytes than asked for, so read until the buffer is full.
			while (n < buffer.length && (r = file.read(buffer, n, buffer.length - n)) > 0) n += r;
			file.close();
		}
		catch (Exception e)
		{
		}
		file = null;
		System.gc();
	}
	
	static void readShortArrayResource(String fileName, short buffer[])
	{
		InputStream file = openResource(fileName);
		try
		{
			for (int w = 0; w < buffer.length; w++)
			{
				// Two bytes form one big-endian short: bytes 0x01, 0x02 give 258.
				buffer[w] = (short) ((file.read() << 8) + file.read());
			}
			file.close();
		}
		catch (Exception e)
		{
		}
		file = null;
		System.gc();
	}
	
	static InputStream openResource(String fileName)
	{
		// Names starting with "/" resolve from the root of the application's resources.
		return new Object().getClass().getResourceAsStream(fileName);
	}
	
	static Image loadImage(String fileName)
	{
		// Stays null when the image cannot be created, so callers receive null.
		Image img = null;
		try
		{
			img = Image.createImage(fileName);
		}
		catch (Exception a)
		{
		}
		System.gc();
		return img;
	}
}
