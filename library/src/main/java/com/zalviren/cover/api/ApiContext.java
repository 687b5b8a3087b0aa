package com.zalviren.cover.api;

/**
 * Where a run takes place: the host hands the run what it works on through this.
 */
public interface ApiContext {
}
