// Stand-in of the platform type: the kinds of design metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form,
    Entity
}
