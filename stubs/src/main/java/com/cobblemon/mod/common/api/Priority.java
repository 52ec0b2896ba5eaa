// Stand-in for Cobblemon's Priority: the event/ability priority order, highest first.
package com.cobblemon.mod.common.api;

public enum Priority { HIGHEST, NORMAL, LOW, LOWEST }
