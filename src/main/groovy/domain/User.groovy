/*
 * Plain user record with public fields; the map constructor fills them by key from a credentials
 * map.
 */
package domain

class User {
    public Integer id
    public String login
    public String hash
    public String email
    public String password
    public String roles

    User () {
    }

    User (Map credM ){
        login = credM.login
        id = credM.id
        hash = credM.hash
        email = credM.email
        password = credM.password
        roles = credM.roles
    }
}
