/*
 * Opens a serial port and hands its input stream to readFrom, while the constructor sets mode and
 * state, initializes, and starts a GpsReaderTask thread. open and close share the opened flag and
 * the connection under the object's lock.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class GpsReceiver extends BaseScreen
{

	private StreamConnection connection;


	public GpsReceiver()
	{


		mode = 2;
		changeState(0);

		initialize();

		new Thread(new GpsReaderTask(this)).start();
	}

	protected final synchronized boolean open()
	{
		if (opened)
		{
			return true;
		}

		try
		{
			// The port number comes from VariableStore, and the link is fixed at 4800 baud.
			int port = VariableStore.getInstance().getInt("GPSProvider", "serialPortNum");
			connection = (StreamConnection) Connector.open("comm:" + port + ";baudrate=4800");

			if (readFrom(connection.openInputStream()))
			{
				return true;
			}
		}
		catch (Exception e)
		{
		}

		// a port that gave no stream to read is not kept open
		try
		{
			connection.close();
		}
		catch (Exception e)
		{
		}
		return false;
	}

	protected final synchronized void close()
	{
		if (!opened)
		{
			return;
		}

		try
		{
			connection.close();
			connection = null;
		}
		catch (Exception e)
		{
		}

		releaseResources();
	}
}
