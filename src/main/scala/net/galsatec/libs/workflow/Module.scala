/*
 * Declares an empty class in the workflow package, with no members or behaviour.
 */
package net.galsatec.libs.workflow

class Module {

}
