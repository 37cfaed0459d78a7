// A plain stand-in for the network camera device, which can't be had here: it answers the
// library's channel-list request and streams each channel's JPEG file, one frame a request.
// Start: java stubs/CameraDevice.java PORT JPEG_FILE...
// Channel k (1, 2, ...) is the k-th file, on port PORT+k; the channel list is on PORT.

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public class CameraDevice {

	public static void main(String[] args) throws IOException
	{
		int nPort = Integer.parseInt(args[0]);
		for(int k = 1; k < args.length; k++)
		{
			Path jpeg = Path.of(args[k]);
			Serve(nPort + k, socket -> StreamChannel(socket, jpeg));
		}
		Serve(nPort, socket -> SendChannelList(socket, nPort, args.length - 1));
		System.out.println("camera device: channel list on " + nPort + ", " + (args.length - 1) + " channel(s) from " + (nPort + 1));
	}

	interface Handler { void Run(Socket socket) throws IOException; }

	static void Serve(int nPort, Handler handler) throws IOException
	{
		ServerSocket server = new ServerSocket(nPort);
		new Thread(() -> {
			while(true)
			{
				try {
					Socket socket = server.accept();
					System.out.println("port " + nPort + ": connection from " + socket.getRemoteSocketAddress());
					new Thread(() -> {
						try (socket) {
							handler.Run(socket);
						} catch (IOException e) {
							System.out.println("port " + nPort + ": " + e);
						}
						System.out.println("port " + nPort + ": connection closed");
					}).start();
				} catch (IOException e) {
					System.out.println("port " + nPort + ": " + e);
				}
			}
		}).start();
	}

	/** Answers the request, whatever it holds, with one document, and keeps the connection until the client closes it. */
	static void SendChannelList(Socket socket, int nPort, int nChannels) throws IOException
	{
		InputStream in = socket.getInputStream();
		if(in.read(new byte[4096]) < 0) return;
		String strHost = socket.getLocalAddress().getHostAddress();
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><channels>");
		for(int k = 1; k <= nChannels; k++)
			xml.append("<channel_info ch=\"" + k + "\" name=\"CH" + k + "\" url=\"" + strHost + ":" + (nPort + k) + "\"/>");
		xml.append("</channels>");
		OutputStream out = socket.getOutputStream();
		out.write(xml.toString().getBytes("utf-8"));
		out.flush();
		while(in.read() >= 0) { }
	}

	/** Reads commands, 02 0A, a 2-byte command, an optional payload, 03 0A; a jpeg request (FF ED) gets one frame. */
	static void StreamChannel(Socket socket, Path jpeg) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		byte[] pHead = new byte[4];
		while(true)
		{
			try {
				in.readFully(pHead);
			} catch (IOException e) {
				return;
			}
			int nLast = 0, nByte = 0;
			while(!(nLast == 0x03 && nByte == 0x0A))
			{
				nLast = nByte;
				if((nByte = in.read()) < 0) return;
			}
			if(pHead[0] != 0x02 || pHead[1] != 0x0A || pHead[2] != (byte)0xFF || pHead[3] != (byte)0xED) continue;
			byte[] pJpeg = Files.readAllBytes(jpeg);
			int nSize = pJpeg.length;
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.writeBytes(new byte[] { 0x02, 0x0A, (byte)0xFF, (byte)0xD0,
				(byte)(nSize >>> 24), (byte)(nSize >>> 16), (byte)(nSize >>> 8), (byte)nSize });
			frame.writeBytes(pJpeg);
			frame.writeBytes(new byte[] { 0x03, 0x0A });
			out.write(frame.toByteArray());
			out.flush();
			System.out.println("port " + socket.getLocalPort() + ": frame of " + nSize + " bytes sent");
		}
	}
}
