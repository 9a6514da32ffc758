// Stand-in of the platform type: the level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
