// Stand-in: the outside type that ca.SessionResolver returns. Nothing else names it and no one calls
// a member of it, so it is an empty placeholder.
package g9;

public class l_2 {}
