package com.beldemex;

/**
 * The app's side of the library: the app implements it and hands it to FunctionClass.
 */
public interface ControlLib {
	public void SocketError(int nErrorNum);
	public void ConfigData(String strXML, String[] strIP);
	public void DisplayImageCam(byte[] pData, int offset, int length, int nID);
}
