/*
 * Marker type bounding the view a BasePresenter holds; it declares no members.
 */
package me.leefeng.beida

interface IView
