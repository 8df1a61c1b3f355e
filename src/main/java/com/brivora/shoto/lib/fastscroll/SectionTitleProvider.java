/*
 * Supplies a title string for the section at a given list position.
 */
package com.brivora.shoto.lib.fastscroll;

public interface SectionTitleProvider {
  String getSectionTitle(int position);
}
