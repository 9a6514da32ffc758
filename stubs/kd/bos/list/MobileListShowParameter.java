// Stand-in of the platform type: the show parameter of a list on a mobile client.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
