-- The one table of the program: a lot of a product, its expiry date and its quantity.
-- The columns stay in this order: DEPOT inserts by position (code, date, quantity).
create table if not exists produit
(
    codeprod varchar(50),
    datexp date,
    nbre int
);
