package com.zalnolio.cloudcc;

import android.content.Context;

/**
 * The <code>ControlSession</code> Interface defines a set of methods 
 * for handling a session.
 */
public interface ControlSession
{
  
  /**
   * 
   * @param context
   */
  public void attach(Context context);
  
  /**
   * 关闭会话
   */
  public void close();
  
  /**
   * 会话类型
   * @return 
   */
  public String getSessionName();
  
  /**
   * 是否启动
   * @param enabled
   */
  public void setEnabled( boolean enabled );
}
