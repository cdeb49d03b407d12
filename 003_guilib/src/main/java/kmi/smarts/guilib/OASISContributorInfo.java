package kmi.smarts.guilib;

/**
 * What OASISGUI keeps per source that contributed to a trigger: the highest level it met.
 */
public class OASISContributorInfo {
  public int _triggerLevel = 0;
}
