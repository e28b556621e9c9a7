package com.zalnolio.cloudcc;

import android.content.Context;

/**
 * This <code>ClientController</code> interface defines a list of methods for
 * controlling the client connection
 * 
 * 
 */
public interface ClientController
{
  /**
   * attach to context
   */
  public void attach( Context context );

  /**
   * release
   */
  public void release();

  /**
   * start connect server
   */
  public void startConnect( String data );

  /**
   * start connect server
   */
  public void connectToBroker( String brokerIp, String data );

  /**
   * start connect server
   */
  public void connectToBrokerPort( String brokerIp, int port, String data );

  /**
   * set listener
   */
  public void setListener( ConnectListener listener );

  /**
   * disconnect
   */
  public void disconnect();

  public void setSoftInputStatus( boolean status );

}
