package fr.qualefen.homelab

import org.json.JSONObject

// place en tête l'élément dont l'id vaut `derniere`
class DerniereEnPremier(private val derniere: String) : Comparator<JSONObject> {
    /**
     * The matching id ranks 0 and all others rank 1. A stable sort leaves the others in their
     * order.
     */
    override fun compare(a: JSONObject, b: JSONObject) = compareValues(
        if (a.optString("id") != derniere) 1 else 0,
        if (b.optString("id") != derniere) 1 else 0)
}
