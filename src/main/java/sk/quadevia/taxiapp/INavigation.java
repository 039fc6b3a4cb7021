/*
 * Empty interface that declares no methods.
 */
package sk.quadevia.taxiapp;

public interface INavigation {
}
