package com.smart.content;

import java.io.Serializable;

public class GoogleAccountInfo implements Serializable {
}
