package com.zalnolio.cloudcc;

import android.os.Handler;
import android.os.Message;

import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * 
 * The <code>ProviderChannel</code> implements tcp connection
 * which is used to transmit message between client and provider
 * .<br>
 * 
 */
public class ProviderChannel extends SocketClient
{
  /**
   * the provider listener
   */
  private ProviderListener listener;

  private Handler handler = new Handler()
  {

    @Override
    public void handleMessage( Message msg )
    {
      switch ( msg.what )
        {
          case 0 :
            // post ready
            if ( listener != null )
              listener.onSocketReady();
            break;
          case 1 :
            // post closed
            if ( listener != null && !closed )
              listener.onSocketClosed();
            break;
          case 2 :
            // post connected
            if ( listener != null )
              listener.onSocketConnected();
            break;
          case 3 :
            // post tcp p2p
            if ( listener != null )
              listener.onTcpP2p();
            break;
          case 4 :
            // post voice
            if ( listener != null )
              listener.onVoice( (byte[]) msg.obj );
            break;
        }
    }
  };

  /**
   * set ProviderListener
   */
  public void setListener( ProviderListener listener )
  {
    if ( this.listener != listener )
      this.listener = listener;
  }

  /**
   * send voice through p2p
   * encode the voice data,plus 2 bize type,4 bize length
   * format:
   * type:2 voice type 
   * length:4 int
   * data:length
   * 
   * @param data
   */
  public void sendVoice( byte[] data )
  {
    if ( data == null || data.length == 0 )
      return;
    int voiceLength = data.length;
    byte[] voiceData = new byte[voiceLength + 6];
    voiceData[0] = 0;
    voiceData[1] = -128;

    voiceData[2] = (byte) ( voiceLength >> 24 );
    voiceData[3] = (byte) ( voiceLength >> 16 );
    voiceData[4] = (byte) ( voiceLength >> 8 );
    voiceData[5] = (byte) ( voiceLength );

    System.arraycopy( data, 0, voiceData, 6,
        voiceLength );
    int packetLength = voiceData.length;

    sendMessage( voiceData );
  }

  /**
   * network message handling
   */
  @Override
  protected boolean receiveData( InputStream stream ) throws IOException
  {
    boolean readResult = false;
    synchronized ( stream )
    {
      logger.logDebug( "Thread " + Thread.currentThread().getName() + " decodeServerMessage" );
      byte[] msgType = new byte[2];
      byte[] voiceMsgLengthData = new byte[4];

      if ( readFully( stream, msgType, 2 ) )
      {
        DeviceInfoUtils infoUtil = new DeviceInfoUtils();
        short sMsgType = infoUtil.bytesToShort( msgType, 0 );
        logger.logDebug( "Incoming ProviderMessage Type is:" + sMsgType );
        switch ( sMsgType )
        {

          case 128 :
          {
            logger.logDebug( "TYPE_SERVER_RETURN_CLIENT_VOICE" );
            int voiceMsgLength;
            if ( readFully( stream, voiceMsgLengthData, 4 ) )
            {
              voiceMsgLength = infoUtil.bytesToInt( voiceMsgLengthData, 0 );
            }
            else
            {
              return readResult;
            }
            if ( voiceMsgLength < 0 )
            {
              logger.logError( "Invalid voice length:" + voiceMsgLength );
              return readResult;
            }
            byte[] voiceData = readPayload( stream, voiceMsgLength );
            if ( voiceData != null )
            {
              postVoice( voiceData );
            }
            else
            {
              return readResult;
            }
            break;
          }
          case 171 :
            logger.logDebug( "TYPE_TCP_P2P_PROVIDER_RESPOND" );
            onError( 3 );
            break;
          default :
            logger.logError( "Receive Provider Message Type Error:" + sMsgType );
            handleUnknownType( stream );
            break;
        }
        readResult = true;
      }
      return readResult;
    }
  }

  /**
   * read a payload of the given length in chunks, so that memory grows
   * only with the data actually received
   * 
   * @return the payload, or null if the stream ended early
   */
  private byte[] readPayload( InputStream stream, int length ) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream( Math.min( length, 4096 ) );
    byte[] chunk = new byte[Math.min( length, 4096 )];
    int remaining = length;
    while ( remaining > 0 )
    {
      int count = Math.min( remaining, chunk.length );
      if ( !readFully( stream, chunk, count ) )
        return null;
      out.write( chunk, 0, count );
      remaining -= count;
    }
    return out.toByteArray();
  }

  /**
   * post voice
   * 
   * @param data
   */
  private void postVoice( byte[] data )
  {
    Message msg = handler.obtainMessage( 4 );
    msg.obj = data;
    msg.sendToTarget();
  }

  /**
   *on server error
   */
  @Override
  protected void onError( int error )
  {
    handler.obtainMessage( error ).sendToTarget();
  }

  /**
   * 
   *
   * The <code>ProviderListener</code> interface defines a list of 
   * methods for recording important information or message during running
   * 
   */
  public interface ProviderListener
  {
    /**
     * onSocketReady
     */
    public void onSocketReady();

    /**
     * onSocketClosed
     */
    public void onSocketClosed();

    /**
     * onSocketConnected
     */
    public void onSocketConnected();

    /**
     * on tcp p2p
     */
    public void onTcpP2p();

    /**
     * on receive voice
     */
    public void onVoice( byte[] data );
  }

}
