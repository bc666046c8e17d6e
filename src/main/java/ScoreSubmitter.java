/*
 * Posts the player's score and the publisher view and action counters to a server on a background
 * thread. It then parses the reply into a message, a ranking table and an optional new publisher
 * blob, and reports an outcome code to MenuScreen. The "Code" record store keeps the player id,
 * nick, counters and publisher id. The "run" store keeps a downloaded publisher blob, which takes
 * priority over the bundled /pub.dat. launch replaces current with a new instance, and release
 * clears it, so a reply that arrives afterwards is not reported.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ScoreSubmitter implements Runnable
{
	public static ScoreSubmitter current;
	public static String serverUrl;
	public static String jarUrl;
	public static long playerId;
	public static String nick;
	public static long score;
	public static String message;
	public static long pubId;
	public static long pubView;
	public static long pubAction;
	public static long splitRank;
	public static long rankBase;
	public static long rankShift;
	/**
	 * Each row holds the rank text followed by two strings read from the server.
	 */
	public static String[][] rows;
	public static String pubName;
	public static String pubLabel;
	public static String pubUrl;
	public static String pubNote;
	public static byte[] pubSignature;
	public static byte[] pubData;
	public static boolean loaded;

	public final static void launch( String nick_, long score_ )
	{
		if( null != nick_ )
		{
			nick = nick_;
		}
		score = score_;
		current = new ScoreSubmitter();
		new Thread( current ).start();
	}

	public final static void release()
	{
		current = null;
	}

	public final static void loadState()
	{
		if( null == serverUrl )
		{
			serverUrl = App.instance.getAppProperty( "G4RT-Net" );
			jarUrl = App.instance.getAppProperty( "MIDlet-Jar-URL" );
			try
			{
				byte[] data;
				if( null != ( data = readRecord( "Code" ) ) && 0 < data.length )
				{
					DataInputStream dataStream = new DataInputStream( new ByteArrayInputStream( data ) );
					playerId  = dataStream.readLong();
					// The nick written by saveState is skipped here, so it is never restored from
					// storage.
					dataStream.readUTF();
					pubView = dataStream.readLong();
					pubAction = dataStream.readLong();
					pubId = dataStream.readLong();
					dataStream.close();
				}
			}
			catch( Exception ex )
			{
			}
		}
	}


	public final static void saveState()
	{
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream( byteStream );
			dataStream.writeLong( playerId );
			// If nick is still null, writeUTF throws and the whole save is silently skipped.
			dataStream.writeUTF( nick );
			dataStream.writeLong( pubView );
			dataStream.writeLong( pubAction );
			dataStream.writeLong( pubId );
			writeRecord( byteStream.toByteArray(), "Code" );
		}
		catch( Exception ex )
		{
		}
	}


	public final static byte[] readRecord( String storeName )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( storeName, true );
			byte[] ret = null;
			if( 0 < store.getNumRecords() )
			{
				// writeRecord keeps a single record per store, so reading the last issued ID
				// returns it. The method returns null when the store is empty or on any error.
				ret = store.getRecord( store.getNextRecordID() - 1 );
			}
			store.closeRecordStore();
			return ret;
		}
		catch( Exception ex )
		{
			return null;
		}
	}

	public final static void writeRecord( byte[] record, String storeName )
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore( storeName, true );
			if( 0 < store.getNumRecords() )
			{
				// The single record is overwritten in place instead of being added again.
				store.setRecord( store.getNextRecordID() - 1, record, 0, record.length );
			}
			else
			{
				store.addRecord( record, 0, record.length );
			}
			store.closeRecordStore();
		}
		catch( Exception ex )
		{
		}
	}


	public final static void recordView()
	{
		// Loading first makes pubId refer to the current publisher before the view is counted and
		// saved.
		loadPublisherInfo();
		pubView++;
		saveState();
	}

	public final static void loadPublisherInfo()
	{
		if( !loaded )
		{
			DataInputStream dataStream = null;
			try
			{
				byte[] data;
				// The downloaded blob wins, and the bundled /pub.dat is used only when the "run"
				// store is empty or unreadable.
				if( null != ( data = readRecord( "run" ) ) && 0 < data.length )
				{
					dataStream = new DataInputStream( new ByteArrayInputStream( data ) );
				}
			}
			catch( Exception ex )
			{
			}
			try
			{
				if( null == dataStream )
				{
					InputStream pubResStream;
					if( null != ( pubResStream = App.instance.getClass().getResourceAsStream( "/pub.dat" ) ) )
					{
						dataStream = new DataInputStream( pubResStream );
					}
				}
			}
			catch( Exception ex )
			{
			}

			// The layout is a long id, nine UTF strings (some skipped), then two byte arrays, each
			// prefixed by a short length. If neither source exists, dataStream is null, the
			// exception is swallowed and loaded stays false, so the next call tries again.
			try
			{
				pubId = dataStream.readLong();
				pubName = dataStream.readUTF();
				pubLabel = dataStream.readUTF();
				dataStream.readUTF();
				dataStream.readUTF();
				pubUrl = dataStream.readUTF();
				dataStream.readUTF();
				dataStream.readUTF();
				pubNote = dataStream.readUTF();
				pubSignature = new byte[ dataStream.readShort() ];
				if( 0 < pubSignature.length )
				{
					dataStream.readFully( pubSignature );
				}
				pubData = new byte[ dataStream.readShort() ];
				if( 0 < pubData.length )
				{
					dataStream.readFully( pubData );
				}
				dataStream.close();
				loaded = true;
			}
			catch( Exception ex )
			{
			}
		}
	}

	public final static boolean openLink()
	{
		boolean opened = false;
		try
		{
			if( 0 < pubUrl.length() )
			{
				pubAction++;
				saveState();
				// platformRequest returns true when the MIDlet must exit before the request is
				// served, and in that case the MIDlet ends itself.
				opened = App.instance.platformRequest( pubUrl );
				if( opened )
				{
					App.instance.notifyDestroyed();
				}
				// Reports true whenever a non-empty URL was handed over without an exception,
				// whatever platformRequest returned. A null pubUrl throws and yields false.
				opened = true;
			}
		}
		catch( Exception ex )
		{
		}
		return opened;
	}


	public final void run()
	{
		// read server url, jar url and stored counters
		loadState();

		// Outcome codes: 3 is plain success, 2 means a message is shown, 0 means the server
		// returned id -1, and 1 means an exception occurred. Later checks override earlier ones,
		// so id -1 gives 0 even when a message is present.
		int finalState = 3;

		try
		{
			HttpConnection connection = ( HttpConnection )Connector.open( serverUrl, Connector.READ_WRITE, true );
			connection.setRequestMethod( HttpConnection.POST );
			DataOutputStream outputStream = connection.openDataOutputStream();
			// The whole body is a single writeUTF, meaning a two-byte length followed by
			// newline-separated key=value lines.
			outputStream.writeUTF(
				new StringBuffer()
					.append( "ID=" )
					.append( playerId )
					.append( '\n' )
					.append( "score=" )
					.append( score )
					.append( '\n' )
					.append( "nick=" )
					.append( nick )
					.append( '\n' )
					.append( "pubId=" )
					.append( pubId )
					.append( '\n' )
					.append( "pubView=" )
					.append( pubView )
					.append( '\n' )
					.append( "pubAction=" )
					.append( pubAction )
					.append( '\n' )
					.append( "url=" )
					.append( jarUrl )
					.append( '\n' )
					.append( "пока" )
					.toString()
			);
			DataInputStream dataStream = connection.openDataInputStream();

			int responseCode;
			// On a 100 reply the header lines are read one at a time until one is exactly two
			// characters long, which is a bare CR LF.
			if( 100 == ( responseCode = connection.getResponseCode() ) )
			{
				// skip response header lines up to the empty one
				int ch;
				StringBuffer buf = new StringBuffer();
				while( 0 <= ( ch = dataStream.read() ) )
				{
					buf.append( ( char )ch );
					if( '\n' == ch )
					{
						if( 2 == buf.length() )
						{
							break;
						}
						buf = new StringBuffer();
					}
				}
			}

			// The reply is a short size and that many blob bytes, then a UTF message, then a long
			// id. Unless the id is -1, split rank, row count, rank base, rank shift and two UTF
			// strings per row follow.
			short size = dataStream.readShort();	// binary size
			pubView = 0;
			pubAction = 0;
			if( 0 < size )
			{
				byte[] data = new byte[ size ];
				dataStream.readFully( data );
				writeRecord( data, "run" );
				// A new blob replaces the stored publisher, so pubId is cleared and loaded is
				// reset. The next loadPublisherInfo then reads the blob from "run".
				pubId = 0;
				loaded = false;
			}

			message = dataStream.readUTF();	// message
			if( 0 < message.length() )
			{
				finalState = 2;
			}

			long id;
			if( -1 == ( id = dataStream.readLong() ) )
			{
				finalState = 0;
			}
			else
			{
				playerId = id;
				splitRank = dataStream.readLong();
				long numRows = dataStream.readLong();
				rankBase = dataStream.readLong();
				rankShift = dataStream.readLong();
				Vector rowList = new Vector();
				for( int i = 0; i < numRows; ++i )
				{
					String[] row = new String[ 3 ];
					// Ranks below splitRank count from 1, and later ones jump to the server's
					// window. For example, with splitRank 3, rankBase 100 and rankShift 2, rows 0
					// to 2 show 1 to 3 and row 3 shows 1+3+100-2 = 102.
					row[ 0 ] = new StringBuffer().append( "" ).append( i < splitRank ? ( i + 1 ) : ( 1 + i + rankBase - rankShift ) ).toString();
					row[ 1 ] = dataStream.readUTF();
					row[ 2 ] = dataStream.readUTF();
					rowList.addElement( row );
				}
				rows = new String[ rowList.size() ][];
				rowList.copyInto( rows );
			}
			connection.close();
		}
		catch( Exception ex )
		{
			message = ex.toString();
			finalState = 1;
		}
		// Saving runs after success and failure alike, which persists any new playerId and the
		// reset counters.
		saveState();
		// Only the instance that is still current reports, so a reply that lands after release or
		// a newer launch is dropped.
		if( this == current )
		{
			MenuScreen.handleResponse( finalState );
		}
	}

	public final static boolean sendSms( String number, String text )
	{
		try
		{
			// No message is sent unless EmptyScene.soundEnabled is set, yet true is still returned
			// in that case. Any Throwable yields false.
			if( EmptyScene.soundEnabled )
			{
				String address = new StringBuffer()
					.append( "sms://" )
					.append( number )
					.toString()
				;
				MessageConnection conn = ( MessageConnection )Connector.open( address );
				TextMessage smsMsg = ( TextMessage )conn.newMessage( MessageConnection.TEXT_MESSAGE );
				smsMsg.setAddress( address );
				smsMsg.setPayloadText( text );
				conn.send( smsMsg );
				conn.close();
			}
			return true;
		}
		catch( Throwable err )
		{
		}
		return false;
	}
}
