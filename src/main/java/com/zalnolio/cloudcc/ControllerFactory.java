package com.zalnolio.cloudcc;

/**
 * The <code>ControllerFactory</code> interface defines a method <code>create</code>
 * for  create ClientController
 * 
 *
 */
public interface ControllerFactory
{
  /**
   * create ClientController
   */
  public ClientController create(  );
}
