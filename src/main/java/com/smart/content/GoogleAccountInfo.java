package com.smart.content;

public class GoogleAccountInfo {
}
