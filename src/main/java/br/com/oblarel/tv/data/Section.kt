/*
 * Names the content sections; only Live, Movies and Series map to catalog endpoints in the
 * repository.
 */
package br.com.oblarel.tv.data

enum class Section { Home, Live, Movies, Series, Search, Continue, History, Favorites, Profile }
