/*
 * Holds the SiteConf the site was built with; the reference never changes after construction.
 */
package net.rendavia.orpheodroid.model.site;

/**
 * Le site (musee, zoo) et sa configuration.
 */
public class Site {
	private SiteConf mConf;

	public Site(SiteConf conf) {
		mConf = conf;
	}

	public SiteConf getConf() {
		return mConf;
	}
}
