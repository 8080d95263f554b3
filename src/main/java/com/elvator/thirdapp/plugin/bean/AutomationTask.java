package com.elvator.thirdapp.plugin.bean;

/** A step of a host script; the plug-ins only pass it on. */
public class AutomationTask {
}
