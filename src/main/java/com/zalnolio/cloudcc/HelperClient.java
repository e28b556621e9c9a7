package com.zalnolio.cloudcc;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zalnolio.cloudcc.utils.DeviceInfoUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * 
 * The <code>HelperClient</code> class implements the interface
 * <code>ClientController</code>.
 * 
 */
public class HelperClient implements ClientController
{
  private Logger2 logger = Logger2.getInstance();
  private Context context;
  private String brokerIp = "203.0.113.2";
  private int brokerPort = 8080;
  private String serverIp;
  private BrokerQueryThread queryThread;
  private ConnectListener listener;
  private boolean connecting;

  @SuppressLint("HandlerLeak")
  private Handler handler = new Handler()
  {

    @Override
    public void handleMessage( Message msg )
    {
      switch ( msg.what )
        {
          case 0 :
            dispatchState( msg.arg1 );
            break;
          case 1 :
            dispatchWarning( msg.arg1 );
            break;
          case 2 :
            dispatchResult( msg.arg1 );
            break;
          case 3 :
            // post failure
            if ( listener != null )
              {
                listener.onResult( 4 );
              }
            break;
          case 4 :
            // post closed
            if ( listener != null )
              {
                connecting = false;
                listener.onFailure( 5 );
              }
            break;
          case 5 :
            // post disconnected
            if ( listener != null )
              listener.onDisconnected();
            break;
          case 6 :
            // post ready
            if ( listener != null )
              listener.onReady();
            break;
          case 7 :
            // post wating
            if ( listener != null )
              listener.onWaiting();
            break;
        }
    }
  };

  /**
   * broadcast receiver
   */
  private BroadcastReceiver receiver = new BroadcastReceiver()
  {

    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if ( "com.zalnolio.cloudcc.action_broker_failed".equals( action ) )
        {
          int brokerFailed = intent.getIntExtra( "broker_failed", -1 );
          postState( brokerFailed );
        }
      else if ( "com.zalnolio.cloudcc.action_server_ip".equals( action ) )
        {
          String serverIp = intent.getStringExtra( "server_ip" );
          startServerConnect( serverIp );
        }
      else if ( "com.zalnolio.cloudcc.action_server_failed".equals( action ) )
        {
          int serverFailed = intent.getIntExtra( "server_failed", -1 );
          logger.logDebug( " ACTION_SERVER_FAILED failed " + serverFailed );
          postWarning( serverFailed );
        }
      else if ( "com.zalnolio.cloudcc.action_login_respond".equals( action ) )
        {
          int loginRespond = intent.getIntExtra( "login_respond", 0 );
          postResult( loginRespond );
        }
      else if ( "com.zalnolio.cloudcc.action_audio_mode_detect".equals( action ) )
        {
          String providerIp = intent.getStringExtra( "provider_ip" );
          String serverIp = intent.getStringExtra( "server_ip" );
          startAudioModeDetect( providerIp, serverIp );
        }
      else if ( "com.zalnolio.cloudcc.action_tcp_p2p_success".equals( action ) )
        {
          startTcpP2p();
        }
      else if ( "com.zalnolio.cloudcc.action_tcp_p2p_failed".equals( action ) )
        {
          startUdpDetect();
        }
      else if ( "com.zalnolio.cloudcc.action_tcp_p2p_disconnected".equals( action ) )
        {
          logger.logDebug( " ACTION_TCP_P2P_DISCONNECTED" );
          postWarning( 2 );
        }
      else if ( "com.zalnolio.cloudcc.action_server_udp_respond_timeout".equals( action )
                || "com.zalnolio.cloudcc.action_server_udp_connect_failed".equals( action ) )
        {
          startUdpDetectFailed();
        }
      else if ( "com.zalnolio.cloudcc.action_server_udp_success".equals( action ) )
        {
          startUdpDetectSuccess();
        }
      else if ( "com.zalnolio.cloudcc.action_server_udp_disconnect".equals( action ) )
        {
          logger.logDebug( "ACTION_SERVER_UDP_DISCONNECT" );
          postWarning( 2 );
        }
      else if ( "com.zalnolio.cloudcc.action_audio_play".equals( action ) )
        {
          boolean play = intent.getBooleanExtra( "audio_play", false );
          startPlayAudio( play );
        }
      else if ( "com.zalnolio.cloudcc.action_provider_nat_address".equals( action ) )
        {
          String providerIp = intent.getStringExtra( "provider_ip" );
          int providerPort = intent.getIntExtra( "provider_port", -1 );
          startNatAddress( providerIp, providerPort );
        }
      else if ( "com.zalnolio.cloudcc.action_provider_udp_detect".equals( action ) )
        {
          boolean result = intent.getBooleanExtra( "provider_udp_detect_result",
              false );
          startProviderUdpDetect( result );
        }
      else if ( "com.zalnolio.cloudcc.action_provider_leave".equals( action ) )
        {
          disconnect();
        }
      else if ( "com.zalnolio.cloudcc.action_start_video".equals( action ) )
        {
          int videoScale = intent.getIntExtra( "video_scale", 1 );
          int videoMaxSize = intent.getIntExtra( "video_max_size", -1 );
          logger.logDebug( "CCHelperManager ACTION_START_VIDEO scale="
                           + videoScale + " maxSize=" + videoMaxSize );
          startVideo( videoScale, videoMaxSize );
        }
      else if ( "com.zalnolio.cloudcc.action_video_connect_result".equals( action ) )
        {
          short videoConnectResult = intent.getShortExtra( "video_connect_result", (short) 0 );
          startVideoConnectResult( videoConnectResult );
        }
      else if ( "com.zalnolio.cloudcc.action_video_disconnect".equals( action ) )
        {
          postWarning( 2 );
        }
      else if ( "com.zalnolio.cloudcc.action_stop_service".equals( action ) )
        {
          disconnect();
        }
      else if ( "com.zalnolio.cloudcc.action_switch_provider".equals( action ) )
        {
          startSwitchProvider();
        }
      else if ( "com.zalnolio.cloudcc.action_command_request".equals( action ) )
        {
          startCommandRequest();
        }
      else if ( "com.zalnolio.cloudcc.action_waiting_provider".equals( action ) )
        {
          postMessage( 7 );
        }
      else if ( "com.zalnolio.cloudcc.action_open_camera".equals( action ) )
        {
          startOpenCamera();
        }
      else if ( "com.zalnolio.cloudcc.action_camera_info_respond".equals( action ) )
        {
          startCameraInfo();
        }
      else if ( "com.zalnolio.cloudcc.action_close_camera".equals( action ) )
        {
          startCloseCamera();
        }
      else if ( "com.zalnolio.cloudcc.action_camera_take_picture".equals( action ) )
        {
          startTakePicture();
        }
    }
  };

  private DefaultHttpClient httpClient = new DefaultHttpClient();

  /**
   * dispatch connect state
   * 
   * @param state
   */
  private void dispatchState( int state )
  {
    if ( listener != null )
      listener.onFailure( state );
    stopConnect( false );
  }

  /**
   * dispatch connect warning
   * 
   * @param warning
   */
  private void dispatchWarning( int warning )
  {
    if ( listener != null )
      {
        listener.onWarning( warning );
      }
    stopConnect( false );
  }

  /**
   * dispatch connect result
   * 
   * @param result
   */
  private void dispatchResult( int result )
  {
    if ( listener != null )
      listener.onResult( result );
    if ( result == 0 || 2 == result
         || 5 == result
         || 6 == result )
      stopConnect( false );
  }

  /**
   * post state
   */
  private void postState( int state )
  {
    Message msg = handler.obtainMessage( 0 );
    msg.arg1 = state;
    msg.sendToTarget();
  }

  /**
   * post warning
   */
  private void postWarning( int warning )
  {
    Message msg = handler.obtainMessage( 1 );
    msg.arg1 = warning;
    msg.sendToTarget();
  }

  /**
   * post result
   */
  private void postResult( int result )
  {
    Message msg = handler.obtainMessage( 2 );
    msg.arg1 = result;
    msg.sendToTarget();
  }

  /**
   * post message
   * 
   * @param what
   */
  private void postMessage( int what )
  {
    handler.obtainMessage( what ).sendToTarget();
  }

  /**
   * post failure
   */
  private void postFailure()
  {
    postMessage( 3 );
  }

  /**
   * post closed
   */
  private void postClosed()
  {
    postMessage( 4 );
  }

  /**
   * post that the connection was stopped on request
   */
  private void postConnected()
  {
    postMessage( 5 );
  }

  /**
   * post ready
   */
  private void postReady()
  {
    postMessage( 6 );
  }

  /**
   * start server connect
   * 
   * @param serverIp
   */
  private void startServerConnect( String serverIp )
  {
    if ( TextUtils.isEmpty( serverIp ) )
      {
        logger.logError( "serverIp is empty!" );
        postWarning( 3 );
      }
    else if ( !new DeviceInfoUtils().isValidIp( serverIp ) )
      {
        logger.logError( "serverIp is invalid!" );
        postWarning( 3 );
      }
    else
      {
        this.serverIp = serverIp;

        Intent i = new Intent( "com.zalnolio.cloudcc.action_start_connect_server" );
        i.setComponent( new ComponentName( context, CCHelperService.class ) );
        i.putExtra( "server_ip", this.serverIp );
        context.startService( i );
      }
  }

  /**
   * start audio mode detect
   * 
   * @param providerIp
   * @param serverIp
   */
  private void startAudioModeDetect( String providerIp, String serverIp )
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_audio_mode_detect" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    i.putExtra( "provider_ip", providerIp );
    i.putExtra( "server_ip", serverIp );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start tcp p2p
   */
  private void startTcpP2p()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_audio_tcp_p2p" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start udp detect
   */
  private void startUdpDetect()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_audio_udp_detect" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start udp detect failed
   */
  private void startUdpDetectFailed()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_audio_udp_detect_failed" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start udp detect success
   */
  private void startUdpDetectSuccess()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_audio_udp_detect_success" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start play audio
   * 
   * @param play
   */
  private void startPlayAudio( boolean play )
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_play_audio" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    i.putExtra( "audio_play", play );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start nat address
   * 
   * @param providerIp
   * @param providerPort
   */
  private void startNatAddress( String providerIp, int providerPort )
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_provider_nat_address" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    i.putExtra( "provider_ip", providerIp );
    i.putExtra( "provider_port", providerPort );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start provider udp detect
   * 
   * @param result
   */
  private void startProviderUdpDetect( boolean result )
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_provider_udp_detect" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    i.putExtra( "provider_udp_detect_result", result );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start video
   * 
   * @param videoScale
   * @param videoMaxSize
   */
  private void startVideo( int videoScale, int videoMaxSize )
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_start_video" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    i.putExtra( "video_scale", videoScale );
    i.putExtra( "video_max_size", videoMaxSize );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start open camera
   */
  private void startOpenCamera()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_open_camera" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start camera info
   */
  private void startCameraInfo()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_camera_info_respond" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * close camera
   */
  private void startCloseCamera()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_close_camera" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start take picture
   */
  private void startTakePicture()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_camera_take_picture" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start video connect result
   * 
   * @param result
   */
  private void startVideoConnectResult( short result )
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_video_connect_result" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    i.putExtra( "video_connect_result", result );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start switch provider
   */
  private void startSwitchProvider()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_switch_provider" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * start command request
   */
  private void startCommandRequest()
  {
    Intent i = new Intent( "com.zalnolio.cloudcc.action_command_request" );
    i.setComponent( new ComponentName( context, CCHelperService.class ) );
    if ( context != null )
      context.startService( i );
  }

  /**
   * 
   * @param context
   */
  @Override
  public void attach( Context context )
  {
    this.context = context;

    IntentFilter filter = new IntentFilter();
    filter.addAction( "com.zalnolio.cloudcc.action_broker_failed" );
    filter.addAction( "com.zalnolio.cloudcc.action_login_respond" );
    filter.addAction( "com.zalnolio.cloudcc.action_server_failed" );
    filter.addAction( "com.zalnolio.cloudcc.action_server_ip" );
    filter.addAction( "com.zalnolio.cloudcc.action_audio_mode_detect" );
    filter.addAction( "com.zalnolio.cloudcc.action_tcp_p2p_success" );
    filter.addAction( "com.zalnolio.cloudcc.action_tcp_p2p_failed" );
    filter.addAction( "com.zalnolio.cloudcc.action_tcp_p2p_disconnected" );
    filter.addAction( "com.zalnolio.cloudcc.action_server_udp_respond_timeout" );
    filter.addAction( "com.zalnolio.cloudcc.action_server_udp_connect_failed" );
    filter.addAction( "com.zalnolio.cloudcc.action_server_udp_success" );
    filter.addAction( "com.zalnolio.cloudcc.action_server_udp_disconnect" );
    filter.addAction( "com.zalnolio.cloudcc.action_audio_play" );
    filter.addAction( "com.zalnolio.cloudcc.action_provider_nat_address" );
    filter.addAction( "com.zalnolio.cloudcc.action_provider_udp_detect" );
    filter.addAction( "com.zalnolio.cloudcc.action_provider_leave" );
    filter.addAction( "com.zalnolio.cloudcc.action_start_video" );
    filter.addAction( "com.zalnolio.cloudcc.action_video_connect_result" );
    filter.addAction( "com.zalnolio.cloudcc.action_video_disconnect" );
    filter.addAction( "com.zalnolio.cloudcc.action_stop_service" );
    filter.addAction( "com.zalnolio.cloudcc.action_switch_provider" );
    filter.addAction( "com.zalnolio.cloudcc.action_command_request" );
    filter.addAction( "com.zalnolio.cloudcc.action_waiting_provider" );
    filter.addAction( "com.zalnolio.cloudcc.action_open_camera" );
    filter.addAction( "com.zalnolio.cloudcc.action_camera_info_respond" );
    filter.addAction( "com.zalnolio.cloudcc.action_close_camera" );
    filter.addAction( "com.zalnolio.cloudcc.action_camera_take_picture" );
    this.context.registerReceiver( receiver, filter );

  }

  /**
   * 
   */
  @Override
  public void release()
  {
    stopConnect( false );
    context.unregisterReceiver( receiver );
    context = null;
  }

  /**
   * 
   */
  @Override
  public void startConnect( String serverIp )
  {
    if ( checkAlreadyStarted() )
      return;
    logger.logDebug( "startConnect-->" + serverIp );
    connecting = true;
    queryThread = new BrokerQueryThread( serverIp );
    queryThread.start();
  }

  /**
   * 
   */
  @Override
  public void connectToBroker( String brokerIp, String data )
  {
    if ( checkAlreadyStarted() )
      return;
    connectBroker( brokerIp, 8080, data );
  }

  /**
   * 
   */
  @Override
  public void connectToBrokerPort( String brokerIp, int port, String data )
  {
    if ( checkAlreadyStarted() )
      return;
    connectBroker( brokerIp, port, data );

  }

  /**
   * 
   */
  @Override
  public void setListener( ConnectListener listener )
  {
    this.listener = listener;
  }

  /**
   * 
   */
  @Override
  public void disconnect()
  {
    stopConnect( true );
  }

  /**
   * 
   */
  @Override
  public void setSoftInputStatus( boolean status )
  {
    if ( connecting
         || ( queryThread != null && queryThread.isAlive() ) )
      {
        Intent i = new Intent( "com.zalnolio.cloudcc.action_softinput_status" );
        i.setClass( context, CCHelperService.class );
        i.putExtra( "softinput_status", status );
        if ( context != null )
          context.startService( i );
      }
  }

  /**
   * post http request to query broker
   */
  private class BrokerQueryThread extends Thread
  {
    /**
     * the http request url
     */
    private String brokerUrl = com.smart.net.ServerConfig.get(com.smart.net.ServerConfig.BROKER_URL, "http://broker.example/index.php/Home/App/query_broker");
    private String projectName = "AppSdk";
    private HttpPost post;
    private boolean aborted = false;
    private String serverIp;

    /**
     * the constructor
     */
    public BrokerQueryThread(String serverIp)
    {
      this.serverIp = serverIp;
    }

    /**
     * cancel post
     */
    public void cancel()
    {
      aborted = true;
      if ( post != null && !post.isAborted() )
        post.abort();
    }

    /**
     * 
     */
    @Override
    public void run()
    {
      List< NameValuePair > params = new ArrayList< NameValuePair >();
      params.add( new BasicNameValuePair( "project_name", projectName ) );
      UrlEncodedFormEntity entity = null;
      try
        {
          entity = new UrlEncodedFormEntity( params, "UTF-8" );
        }
      catch ( UnsupportedEncodingException e )
        {
          e.printStackTrace();
          logger.logError( "" + e.getMessage() );
        }
      post = new HttpPost( brokerUrl );
      post.setEntity( entity );
      if ( !aborted )
        {
          logger.logDebug( this.getName() + "start post" );
          HttpResponse response = null;
          try
            {
              httpClient.getParams().setParameter(
                  CoreConnectionPNames.CONNECTION_TIMEOUT, 6 * 1000 );
              httpClient.getParams().setParameter(
                  CoreConnectionPNames.SO_TIMEOUT, 6 * 1000 );
              response = httpClient.execute( post );
            }
          catch ( Exception e )
            {
              e.printStackTrace();
              logger.logError( "" + e.getMessage() );
              if ( !aborted )
                postClosed();
              logger.logDebug( this.getName() + "post exception :"
                               + e.getMessage() );
              return;
            }
          logger.logDebug( this.getName() + "finish post" );

          if ( response.getStatusLine().getStatusCode() == 200
               && !aborted )
            {
              String responseStr = null;
              try
                {
                  responseStr = EntityUtils.toString( response.getEntity() );
                }
              catch ( IllegalStateException e1 )
                {
                  e1.printStackTrace();
                  if ( !aborted )
                    postClosed();
                  return;
                }
              catch ( IOException e1 )
                {
                  e1.printStackTrace();
                  if ( !aborted )
                    postClosed();
                  return;
                }
              if ( !aborted )
                try
                  {
                    JSONObject json = new JSONObject( responseStr );
                    logger.logDebug( "json is " + json.toString() );
                    if ( json.has( "broker_ip" ) && json.has( "broker_port" ) )
                      {
                        String brokerIp = json.getString( "broker_ip" );
                        int brokerPort = Integer.valueOf( json.getString( "broker_port" ) );
                        if ( !aborted && connecting )
                          {
                            connectBroker( brokerIp, brokerPort, serverIp );
                          }
                      }
                    else
                      {
                        if ( !aborted )
                          postClosed();
                      }
                  }
                catch ( JSONException e )
                  {
                    e.printStackTrace();
                    if ( !aborted )
                      postClosed();
                  }
            }
          else
            {
              if ( !aborted )
                postClosed();
            }
        }
    }

  }

  /**
   * connect broker
   * 
   * @param brokerIp
   * @param port
   */

  private void connectBroker( String brokerIp, int port, String data )
  {
    if ( TextUtils.isEmpty( brokerIp ) )
      {
        logger.logError( "serverIp is empty!" );
        postState( 3 );
      }
    else if ( !new DeviceInfoUtils().isValidIp( brokerIp ) )
      {
        logger.logError( "serverIp is invalid!" );
        postState( 3 );
      }
    else if ( port < 0 || port > 65535 )
      {
        logger.logError( port + " is invalid!" );
        postState( 4 );
      }
    else
      {
        this.brokerIp = brokerIp;
        this.brokerPort = port;
        Intent i = new Intent( "com.zalnolio.cloudcc.action_start_connect" );
        i.setClass( context, CCHelperService.class );
        i.putExtra( "broker_ip", this.brokerIp );
        i.putExtra( "broker_port", this.brokerPort );
        i.putExtra( "user_id", data );
        context.startService( i );

        connecting = true;
        postReady();
      }
  }

  /**
   * check if client already started
   * 
   * @return true if client already started
   */
  private boolean checkAlreadyStarted()
  {
    if ( connecting
         || ( queryThread != null && queryThread.isAlive() ) )
      {
        logger.logDebug( "Already start" );
        postFailure();
        return true;
      }
    return false;
  }

  /**
   * stop connect
   */
  private void stopConnect( boolean active )
  {
    if ( queryThread != null && queryThread.isAlive() )
      {
        queryThread.cancel();
        try
          {
            queryThread.join();
          }
        catch ( InterruptedException e )
          {
            e.printStackTrace();
          }
      }
    queryThread = null;
    logger.logDebug( "stop query broker thread!" );

    Intent i = new Intent( "com.zalnolio.cloudcc.action_stop_connect" );
    i.setClass( context, CCHelperService.class );
    context.startService( i );

    if ( active )
      postConnected();

    connecting = false;
  }

  public static class HelperClientFactory implements ControllerFactory
  {

    /**
     * create HelperClient
     */
    @Override
    public ClientController create()
    {
      return new HelperClient();
    }

  }
}
