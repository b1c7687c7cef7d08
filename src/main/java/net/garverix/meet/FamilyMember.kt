package net.garverix.meet

data class FamilyMember(val id: String, val name: String)
