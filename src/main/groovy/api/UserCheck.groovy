/*
 * Checks the u parameter of every endpoint: a JSON credentials object (login, id, hash, password,
 * roles) that must match, by login and by hash or password, a user of the list that the start
 * loads with loadUsers. The list stands in for the front end's sign-in service.
 */
package api

import domain.User

import groovy.json.JsonSlurper

class UserCheck {
    static List<User> users = []

    static void loadUsers(File usersFile) {
        users = new JsonSlurper().parse(usersFile).collect { new User(it as Map) }
    }

    static boolean matchUser(String u) {
        User user
        try {
            user = new User(new JsonSlurper().parseText(u) as Map)
        } catch (Exception e) {
            return false
        }
        users.any { User known ->
            known.login == user.login && ((user.hash && known.hash == user.hash) ||
                    (user.password && known.password == user.password))
        }
    }
}
