/*
 * Empty generic interface with no members, for dialog views.
 */
package me.leefeng.beida.dialog

interface BaseDialogView<T> {
}
