package com.elvator.thirdapp.plugin.bean;

/** What a host script step returns; the plug-ins return none. */
public class ExeResult {
}
