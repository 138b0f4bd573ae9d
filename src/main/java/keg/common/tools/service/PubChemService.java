package keg.common.tools.service;

/**
 * PubChem structure search. CompoundPanel.search takes this class as the service to use, but no
 * menu item that would search with it is built, so it has no members.
 */
public class PubChemService {
}
