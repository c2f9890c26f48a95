/*
 * Declares getId and a resolve method taking an interactive flag, both returning l_2.
 */
package ca;

import g9.l_2;

public interface SessionResolver {

    l_2 getId();

    l_2 resolve(boolean interactive);
}
