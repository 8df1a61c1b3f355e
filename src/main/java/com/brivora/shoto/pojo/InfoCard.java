/*
 * Declares a class with no members.
 */
package com.brivora.shoto.pojo;

public class InfoCard {}
